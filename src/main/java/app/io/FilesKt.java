/*
 * Writes a byte array or an encoded string to a file, replacing what the file held before.
 * writeText encodes the string and passes the bytes to writeBytes, and writeText$default uses
 * UTF-8 when no charset is given.
 */
package app.io;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class FilesKt extends FilesBaseKt {
   public static final void writeBytes(File file, byte[] array) throws IOException {
      Intrinsics.checkNotNullParameter(file, "<this>");
      Intrinsics.checkNotNullParameter(array, "array");
      // A FileOutputStream opened without append mode truncates a file that already exists.
      FileOutputStream stream = new FileOutputStream(file);

      try {
         stream.write(array);
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            // The stream is closed while the write failure is still the exception being rethrown.
            CloseableKt.closeFinally(stream, e);
         }
      }

      // This line runs only after a successful write, so a close failure here propagates directly.
      CloseableKt.closeFinally(stream, null);
   }

   public static final void writeText(File file, String text, Charset charset) throws IOException {
      Intrinsics.checkNotNullParameter(file, "<this>");
      Intrinsics.checkNotNullParameter(text, "text");
      Intrinsics.checkNotNullParameter(charset, "charset");
      byte[] bytes = text.getBytes(charset);
      Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      writeBytes(file, bytes);
   }

   public static void writeText$default(File file, String text, Charset charset, int mask, Object marker) throws IOException {
      // bit 2 of the mask marks an omitted charset
      if ((mask & 2) != 0) {
         charset = Charsets.UTF_8;
      }

      writeText(file, text, charset);
   }
}
