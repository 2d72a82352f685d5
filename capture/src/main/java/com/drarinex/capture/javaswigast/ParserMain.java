/*
 * Entry point and driver for a Java source compile that goes through a native library reached via
 * SWIG bindings. main starts a Timer in the INIT phase and checks the native sqlite version. It
 * then gets a concrete ParserMain from CommandLineProcessor, attaches the timer and calls compile,
 * which configures the native invocation and runs the subclass's command-line hooks. Unless the
 * run is compile-only, main writes emit output through the native ast calls. It then records the
 * instance's output and class file name lists under tmpDir, prints timings if asked, and exits
 * with 0, 1 or 4.
 */
package com.drarinex.capture.javaswigast;

import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.ast;
import FrontierAPISwig.std_vector_string_t;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class ParserMain {

  /**
   * Loads the native library and initializes its state.
   */
  static {
    // Runs once when the class loads, before main, so the native library is loaded before any ast
    // call below.
    System.loadLibrary("swig-java-ast");
    ast.set_backtrace_header_to_swiglib();
    ast.maybeInitializeICU();
  }

  protected EmitConfiguration emitConfig;

  /**
   * Builds the command line to pass to the native compiler.
   * @return the command line arguments for the native compiler.
   */
  protected abstract List<String> constructNativeCommandLine();

  /**
   * compile calls this right after constructNativeCommandLine and passes it that method's result.
   */
  protected abstract void runNativeCompiler(List<String> nativeCommandLine);

  /**
   * compile never sets this; main assigns it after construction, and dumpTimings dereferences it
   * when timings are enabled.
   */
  protected Timer timer;

  /**
   * Class constructor specifying the emit configuration.
   */
  ParserMain(EmitConfiguration emitConfig) {
    this.emitConfig = emitConfig;
  }

  /**
   * main writes both lists into tmpDir after compile; an empty list produces no file.
   */
  List<String> outputFileNames = new ArrayList<>();
  List<String> classFileNamesToEmit = new ArrayList<>();

  /**
   * Read from the system property on the first call and reused after that.
   */
  private static String pathSep = null;
  public static String getPathSeparator() {
    if (pathSep == null) {
      pathSep = System.getProperty("path.separator");
    }
    return pathSep;
  }
  public void compile() {

    // An empty id leaves the native default in place; a non-numeric id throws
    // NumberFormatException, which main's catch-all turns into exit code 4.
    if (!emitConfig.invocId.isEmpty()) {
      ast.set_emit_invoc_id(Long.parseLong(emitConfig.invocId));
    }

    // Create the Frontier API invocation.
    PerInvocationInfo.create(TU_LANG.TU_LANG_JAVA_SOURCE);
    // skipXrefs set to true turns cross-reference generation off for this invocation.
    PerInvocationInfo.getInvocInfo().setEnableXrefs(!emitConfig.skipXrefs);

    List<String> nativeCommandLine = constructNativeCommandLine();
    runNativeCompiler(nativeCommandLine);
  }

  private static void CheckSQLVersionLoaded() {
    // A mismatch only prints a warning to stderr; the run continues.
    final String expectedSQLVersion = "3.20.1 (Patched) - Drarinex";
    String sqlVersion = ast.get_sqlite_version_string();
    if (!sqlVersion.equals(expectedSQLVersion)) {
            System.err.println(
                "[WARNING] Incorrect version of sqlite detected.");
            System.err.println("          Expecting: \"" + expectedSQLVersion + "\"");
            System.err.println("          Detected : \"" + sqlVersion + "\"");
    }
  }

  public void dumpTimings() {
    if (emitConfig.dumpTimings) {
      timer.printTimings();
    }
  }

  public static void main(String[] args) {
    // Timer begins during initialization tasks.
    Timer timer = new Timer();
    timer.startTimer(Timings.INIT);
    CheckSQLVersionLoaded();

    // Process command-line arguments and prepare for compile.
    CommandLineProcessor clp = new CommandLineProcessor();
    ParserMain parser = clp.process(args);
    // The timer must be attached before compile or dumpTimings uses it.
    parser.timer = timer;

    int exitCode;
    try {
      parser.compile();

      // startTimer first stops whatever phase is running, so everything since INIT began is
      // credited to INIT unless another phase was started in between.
      timer.startTimer(Timings.BACKEND);
      if (!parser.emitConfig.compileOnly()) {
        ast.set_force_emit(parser.emitConfig.force);
        // Command line id 0 and an empty argument vector are what get passed to the emit step.
        int cmdLineID = 0;
        std_vector_string_t originalArgs = new std_vector_string_t();
        std_vector_string_t specificFiles = new std_vector_string_t();
        // Copies the Java list into a native string vector for write_to_emit.
        for (String file : parser.emitConfig.specificFiles) {
          specificFiles.add(file);
        }
        ast.write_to_emit(parser.emitConfig.emitDir, originalArgs, cmdLineID, specificFiles);
      }

      Util.recordOutputFileNames(
          parser.outputFileNames, parser.emitConfig.outputDir, parser.emitConfig.tmpDir);
      Util.recordClassFileNamesToEmit(parser.classFileNamesToEmit, parser.emitConfig.tmpDir);

      // Exit codes are 1 if any translation unit reported errors, 0 otherwise, and 4 for any
      // exception.
      if (ErrorState.atLeastOneTUHadErrors()) {
        exitCode = 1;
      } else {
        exitCode = 0;
      }
    } catch (FileNotFoundException | UnsupportedEncodingException ex) {
      System.err.println("Creation of temp file failed.  Reason: " + ex.getMessage());
      exitCode = 4;
    } catch (Exception e) {
      System.err.println("Unexpected exception");
      e.printStackTrace();
      exitCode = 4;
    }

    // Runs on every path before System.exit, which does not return.
    parser.dumpTimings();
    System.exit(exitCode);
  }
}
