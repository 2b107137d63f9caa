/*
 * Copies an input stream to an output stream in chunks of a fixed size until the end of the stream
 * and returns the number of bytes copied. Neither stream is closed.
 */
package app.io;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamsKt {
   public static final long copyTo(InputStream input, OutputStream out, int bufferSize) throws IOException {
      Intrinsics.checkNotNullParameter(input, "<this>");
      Intrinsics.checkNotNullParameter(out, "out");
      byte[] buffer = new byte[bufferSize];
      int bytes = input.read(buffer);

      long total = 0L;
      // read returns -1 at the end of the stream, and a read of zero bytes keeps the loop going.
      // For example, 20000 bytes read in full 8192-byte chunks are written as 8192, 8192 and 3616.
      for(; bytes >= 0; bytes = input.read(buffer)) {
         out.write(buffer, 0, bytes);
         total += bytes;
      }

      return total;
   }

   public static long copyTo$default(InputStream input, OutputStream out, int bufferSize, int mask, Object marker) throws IOException {
      long copied;
      // bit 2 of the mask marks an omitted buffer size
      if ((mask & 2) != 0) {
         // When no buffer size is given, 8192 bytes are used.
         bufferSize = 8192;
      }

      copied = copyTo(input, out, bufferSize);
      return copied;
   }
}
