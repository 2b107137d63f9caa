/*
 * Turns a BufferedReader into a Kotlin Sequence of lines, reading one line ahead and only when
 * asked. Every iterator reads from the same reader, so a line consumed by one iterator is gone for
 * the others. Nothing here closes the reader.
 */
package app.io;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LinesSequence implements Sequence<String> {
   public final BufferedReader reader;

   public LinesSequence(BufferedReader reader) {
      super();
      Intrinsics.checkNotNullParameter(reader, "reader");
      this.reader = reader;
   }

   @Override
   public Iterator<String> iterator() {
      return new Iterator<String>() {
         // nextLine holds a line that hasNext has read and next has not yet returned; done stops
         // any further reads once the stream has ended.
         public String nextLine;
         public boolean done;

         @Override
         public boolean hasNext() {
            try {
               String line = this.nextLine;
               // A buffered line is kept until next clears it, so calling hasNext several times
               // reads at most one line.
               if (line == null && !this.done) {
                  this.nextLine = LinesSequence.getReader(LinesSequence.this).readLine();
                  if (this.nextLine == null) {
                     this.done = true;
                  }
               }
            } catch (Throwable e) {
               throw rethrow(e);
            }

            // Returns false only after readLine has returned null at the end of the stream.
            return this.nextLine != null;
         }

         @Override
         public String next() {
            if (!this.hasNext()) {
               throw new NoSuchElementException();
            } else {
               String answer = this.nextLine;
               // Clearing the buffer makes the next hasNext call read a fresh line.
               this.nextLine = null;
               Intrinsics.checkNotNull(answer);
               return answer;
            }
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
         }

         // rethrows a checked exception (such as an IOException) without declaring it
         @SuppressWarnings("unchecked")
         private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
         }
      };
   }

   /**
    * The anonymous iterator reaches the reader through this accessor.
    */
   public static final BufferedReader getReader(LinesSequence sequence) {
      return sequence.reader;
   }
}
