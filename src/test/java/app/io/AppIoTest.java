/*
 * Exercises the app.io helpers on real files in a JUnit temporary folder and on in-memory streams.
 * The tests cover overwriting text, reading lines back, counting copied bytes, keeping close
 * errors and stripping one extension.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.text.Charsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppIoTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void writtenTextReadsBackLineByLine() throws IOException {
      File file = tmp.newFile("log.txt");
      FilesKt.writeText(file, "old content that is replaced", Charsets.UTF_8);
      // The second write must replace the first completely, so only its three lines are read back.
      FilesKt.writeText$default(file, "first\n\u4e71\u8fde\nlast", null, 2, null);
      List<String> lines = new ArrayList<>();
      // Read as UTF-8 so that the multibyte middle line compares equal.
      ReaderLinesKt.forEachLine(new FileReader(file, Charsets.UTF_8), line -> {
         lines.add(line);
         return Unit.INSTANCE;
      });
      assertEquals(Arrays.asList("first", "\u4e71\u8fde", "last"), lines);
   }

   @Test
   public void copyToCountsEveryByteAcrossBuffers() throws IOException {
      // More bytes than one buffer holds, so the returned count must add up every chunk.
      byte[] data = new byte[20000];
      Arrays.fill(data, (byte)7);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertEquals(20000L, StreamsKt.copyTo$default(new ByteArrayInputStream(data), out, 0, 2, null));
      assertArrayEquals(data, out.toByteArray());
   }

   @Test
   public void closeFinallyKeepsTheCauseAndThrowsWithoutOne() {
      IOException closeError = new IOException("close");
      Closeable failing = () -> { throw closeError; };
      Exception cause = new Exception("cause");
      try {
         // With a cause, the close error is added to its suppressed list instead of being thrown;
         // without one, the close error itself is thrown.
         CloseableKt.closeFinally(failing, cause);
         CloseableKt.closeFinally(failing, null);
         fail("close error without a cause was swallowed");
      } catch (IOException e) {
         assertSame(closeError, e);
      }
      // Exactly one suppressed entry, which shows that only the first call added it.
      assertArrayEquals(new Throwable[]{closeError}, cause.getSuppressed());
   }

   @Test
   public void nameWithoutExtensionDropsOnlyTheLastExtension() {
      // The dot in the folder name is ignored and only .gz is dropped; a name with no dot stays
      // whole.
      assertEquals("rules.tar", FileNamesKt.nameWithoutExtension(new File("/a.b/rules.tar.gz")));
      assertEquals("sing-box", FileNamesKt.nameWithoutExtension(new File("/a.b/sing-box")));
   }
}
