package app.io;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;

public class FileNamesKt extends FilesExtraKt {
   public static final String nameWithoutExtension(File file) {
      Intrinsics.checkNotNullParameter(file, "<this>");
      String name = file.getName();
      // getName comes from Java, so its result is checked for null before use.
      Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
      return StringsKt.substringBeforeLast(name, '.', name);
   }
}
