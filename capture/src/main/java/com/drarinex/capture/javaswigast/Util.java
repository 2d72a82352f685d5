/*
 * Builds output path strings from class or dex file names and writes lists of names, one per line
 * in UTF-8, to text files under tmpDir. constructOutputFileNames maps constructPathName over a
 * list, and the two record methods persist lists that ParserMain.main passes in after a compile.
 */
package com.drarinex.capture.javaswigast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class Util {
  public static String constructParentDirectory(String fileName) {
    Path ret = Paths.get(fileName).getParent();
    // getParent() returns null for a bare file name, whose parent is the current directory.
    String parent = ret == null ? "." : ret.toString();
    // On backslash-separator systems the result is converted to forward slashes, matching the '/'
    // joins used elsewhere in this class.
    if (File.separatorChar == '\\') {
      parent = parent.replace(File.separatorChar, '/');
    }
    return parent;
  }

  /**
   * Constructs the output path for a given dex file.
   */
  public static String constructDexOutputFilePath(String dexFileName, String outputDir) {
    // An empty parentDir means that, with no outputDir, the result is "/" followed by the file
    // name.
    return constructPathName(dexFileName, "", outputDir);
  }

  public static String constructPathName(String classFileName, String parentDir, String outputDir) {

    // NUL characters are removed before Paths.get, which rejects them with InvalidPathException.
    if (classFileName.contains("\0")) {
      classFileName = classFileName.replaceAll("\0", "");
    }

    // With an output directory, keep the class file name as given; otherwise place only its
    // file name under parentDir.
    if (outputDir.length() > 0) {
      // For "a/B.class", outputDir "out" gives "out/a/B.class"; with an empty outputDir and
      // parentDir "p" the result is "p/B.class".
      return outputDir + "/" + classFileName;
    } else {
      try {
        return parentDir + '/' + Paths.get(classFileName).getFileName().toString();
      } catch (InvalidPathException e) {
        System.err.println(
            "[WARNING] Unable to construct compiler output path for class filename: "
                + classFileName);
        // On failure the caller receives an empty string in place of a path.
        return "";
      }
    }
  }

  public static List<String> constructOutputFileNames(
      List<String> classFileNames, String parentDir, String outputDir) {
    // Output order and size match the input: one path per class file name.
    return classFileNames
        .stream()
        .map(classFileName -> constructPathName(classFileName, parentDir, outputDir))
        .collect(Collectors.toList());
  }

  public static void recordOutputFileNames(
      List<String> outputFileNames, String outputDir, String tmpDir)
      throws FileNotFoundException, UnsupportedEncodingException {
    // Nothing is written when tmpDir is missing or the list is empty; any existing file is
    // overwritten, not appended to.
    if (new File(tmpDir).exists() && !outputFileNames.isEmpty()) {
      String outputFilename = tmpDir + "/output_file_names.txt";
      PrintWriter argsWriter = null;
      try {
        argsWriter =
            new PrintWriter(
                new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(outputFilename, false)),
                    "UTF-8"),
                true);
        outputFileNames.forEach(argsWriter::println);
      } finally {
        // argsWriter is still null if opening the file threw; that exception propagates to the
        // caller, and main turns it into exit code 4.
        if (argsWriter != null) {
          argsWriter.close();
        }
      }
    }
  }

  public static void recordClassFileNamesToEmit(List<String> classFileNamesToEmit, String tmpDir)
      throws FileNotFoundException, UnsupportedEncodingException {
    // Same rules as recordOutputFileNames, but written to a different file name.
    if (new File(tmpDir).exists() && !classFileNamesToEmit.isEmpty()) {
      String outputFilename = tmpDir + "/class_file_names_to_emit.txt";
      PrintWriter argsWriter = null;
      try {
        argsWriter =
            new PrintWriter(
                new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(outputFilename, false)),
                    "UTF-8"),
                true);
        for (String fileName : classFileNamesToEmit) {
          argsWriter.println(fileName);
        }
      } finally {
        if (argsWriter != null) {
          argsWriter.close();
        }
      }
    }
  }
}
