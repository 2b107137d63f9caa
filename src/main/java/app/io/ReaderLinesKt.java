/*
 * Passes each line of a Reader to a callback and then closes the reader. The close also happens
 * when reading fails or the callback throws.
 */
package app.io;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public final class ReaderLinesKt {
   public static final void forEachLine(Reader reader, Function1<? super String, Unit> action) throws IOException {
      Intrinsics.checkNotNullParameter(reader, "<this>");
      Intrinsics.checkNotNullParameter(action, "action");
      BufferedReader buffered;
      // A BufferedReader is used as it is; any other reader is wrapped with an 8192-character
      // buffer.
      if (reader instanceof BufferedReader) {
         buffered = (BufferedReader)reader;
      } else {
         buffered = new BufferedReader(reader, 8192);
      }

      try {
         Iterator<String> iterator = lineSequence(buffered).iterator();

         while(iterator.hasNext()) {
            String line = iterator.next();
            action.invoke(line);
         }
      } catch (Throwable e) {
         try {
            // The original failure is rethrown after the close, and any close error is added to it
            // as suppressed.
            throw e;
         } finally {
            CloseableKt.closeFinally(buffered, e);
         }
      }

      // This close is reached only after every line has been handled without error.
      CloseableKt.closeFinally(buffered, null);
   }

   public static final Sequence<String> lineSequence(BufferedReader reader) {
      Intrinsics.checkNotNullParameter(reader, "<this>");
      // constrainOnce makes a second iteration throw, because the reader cannot be rewound.
      return SequencesKt.constrainOnce(new LinesSequence(reader));
   }
}
