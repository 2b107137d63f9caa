/*
 * Closes a resource so that an earlier failure stays the primary error, and any close error is
 * attached to it as suppressed instead of replacing it.
 */
package app.io;

import kotlin.ExceptionsKt;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableKt {
   public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
      if (closeable != null) {
         // When there is no earlier failure, a close error propagates as it is.
         if (cause == null) {
            closeable.close();
         } else {
            try {
               closeable.close();
            } catch (Throwable closeException) {
               ExceptionsKt.addSuppressed(cause, closeException);
            }

         }
      }
   }
}
