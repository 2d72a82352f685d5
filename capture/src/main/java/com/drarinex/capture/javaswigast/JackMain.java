/*
 * Drives the Jack front end. It builds Jack's arguments from the emit configuration, registers a
 * callback that hands back each compiled unit, and runs Jack with its standard output and error
 * captured in temporary files. For each unit, compiler problems are printed and turned into
 * ErrorState records, the unit may be dumped, and it is then passed to the AST emitter. The
 * emitter exists only when the configuration is not compile-only, and emit_finish runs once after
 * Jack returns.
 */
package com.drarinex.capture.javaswigast;

import FrontierAPISwig.ast;

import com.android.jack.CLILogConfiguration;
import com.android.jack.Main;
import com.android.jack.Options;
import com.android.jack.eclipse.jdt.core.compiler.CategorizedProblem;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.frontend.java.JackCompilerRequestor;
import com.android.jack.frontend.java.JavaParser;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JackMain extends ParserMain {

    /**
     * Null in compile-only mode; each use is guarded by that check.
     */
    JackASTEmitter astEmitter;

    public JackMain(EmitConfiguration emitConfig) {
        super(emitConfig);
        if (!emitConfig.compileOnly()) {
            astEmitter = new JackASTEmitter(emitConfig);
        }
    }

    /**
     * Runs from the Jack callback once per unit. It calls startTimer with MIDDLEEND on entry and
     * FRONTEND on exit.
     */
    private void processCompilationUnit(CompilationUnitDeclaration cu) {
        timer.startTimer(Timings.MIDDLEEND);
        final ErrorState errorState = new ErrorState(emitConfig.failOnRecoverableError);
        final String sourceFilePath = String.valueOf(cu.compilationResult().getFileName());
        // Unlike JavaMain, the source encoding here is read from the JVM's file.encoding property
        // and not from the configuration, then converted to an ICU name for the emitter.
        final String sourceFileEncoding = System.getProperty("file.encoding");
        final String icuFileEncoding = ast.getICUEncodingNameFromJavaName(sourceFileEncoding);

        CategorizedProblem[] problems = cu.compilationResult().getProblems();
        if (problems != null && problems.length > 0) {
            int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
            // When recoverable errors are not fatal, real errors are printed as warnings and never
            // recorded in errorState.
            boolean downgradeErrors = !emitConfig.failOnRecoverableError;
            boolean handleMissingTypes = emitConfig.handleMissingTypes;
            for (int i = 0; i < problems.length; ++i) {
                boolean isError = JackASTEmitter.problemIsRealError(problems[i], handleMissingTypes);
                if (isError && !downgradeErrors) {
                    errorState.recordError();
                }
                // With handleMissingTypes on, no diagnostic is printed, even in verbose mode.
                if ((emitConfig.verbose || isError) && !handleMissingTypes) {
                    InternalASTHelper.printDiagnostic(sourceFilePath, lineSep, downgradeErrors, isError, problems[i].getSourceStart(), problems[i].getMessage());
                }
            }
        }

        if (emitConfig.dumpNativeAST) {
            cu.traverse(new JackASTDumper(cu), cu.scope);
        }

        if (!emitConfig.compileOnly()) {
            astEmitter.emit(sourceFilePath, icuFileEncoding, cu, errorState, false);
        }
        timer.startTimer(Timings.FRONTEND);
    }

    @Override
    protected List<String> constructNativeCommandLine() {
        // The class path is the boot class path followed by the class path, joined by the path
        // separator. For example, boot "a" and class path "b" give --classpath a<sep>b. Each
        // imported library becomes its own --import pair, and the source files come last.
        List<String> args = new ArrayList<>();
        String classPath = "";
        String importedLibs = "";
        if (!emitConfig.sourceVersion.isEmpty()) {
            args.addAll(Arrays.asList("-D", "jack.java.source.version=" + emitConfig.sourceVersion));
        }
        if (!emitConfig.bootClassPath.isEmpty()) {
            classPath = emitConfig.bootClassPath;
        }
        if (!emitConfig.classPath.isEmpty()) {
            if (!classPath.isEmpty()) {
                classPath += getPathSeparator();
            }
            classPath += emitConfig.classPath;
        }
        if (!emitConfig.importedLibs.isEmpty()) {
            importedLibs = emitConfig.importedLibs;
        }

        if (!classPath.isEmpty()) {
            args.addAll(Arrays.asList("--classpath", classPath));
        }
        if (!emitConfig.sourcePath.isEmpty()) {
            args.addAll(Arrays.asList("-D", "jack.source.path=" + emitConfig.sourcePath));
        }
        if (!importedLibs.isEmpty()) {
            String[] libs = importedLibs.split(getPathSeparator());
            for (int i = 0; i < libs.length; ++i) {
                args.addAll(Arrays.asList("--import", libs[i]));
            }
        }
        args.addAll(emitConfig.files);
        return args;
    }

    @Override
    protected void runNativeCompiler(List<String> args) {
        System.out.println("Using Jack FE");
        // The static requestor is replaced before Jack runs, so every unit Jack accepts is routed
        // into processCompilationUnit.
        JavaParser.jackCompilerRequestor =  new JackCompilerRequestor() {
            public void acceptResult(CompilationUnitDeclaration unit) {
                processCompilationUnit(unit);
            }
        };
        // A single classes.dex path in the output directory is recorded for the whole run, not one
        // path per unit.
        outputFileNames.add(Util.constructDexOutputFilePath("classes.dex", emitConfig.outputDir));

        try {
            CLILogConfiguration.setupLogs();
        } catch (CLILogConfiguration.LogConfigurationException e) {
            System.err.println("Failed to setup logs: " + e.getMessage());
            System.exit(2);
        }

        try {
            Options options = Main.parseCommandLine(args);

            // Jack's standard output and standard error each go to a temp file.
            String tempOut = ast.get_temp_file_name("jack.out");
            PrintStream printOut = new PrintStream(tempOut, "UTF-8");
            options.setStandardOutput(printOut);
            String tempErr = ast.get_temp_file_name("jack.err");
            PrintStream printErr = new PrintStream(tempErr, "UTF-8");
            options.setStandardError(printErr);
            int ret = Main.runJack(printErr, options);
            printOut.close();
            printErr.close();
            // In missing-type mode, only exit codes 0 and 4 are accepted. Any other code prints a
            // description for codes 1, 2, 3, 5 or 6 and exits with status 1, leaving the error
            // file in place so the message can point to it. Otherwise, only code 2 is fatal.
            if (emitConfig.handleMissingTypes) {
                // Exit codes 0 (success) and 4 (warnings) are accepted
                if ((ret != 0) && (ret != 4)) {
                    System.err.print("[ERROR] " );
                    if (ret == 1) {
                        System.err.print("Unknown error.");
                    }
                    if (ret == 2) {
                        System.err.print("Usage, syntax or configuration file error.");
                    }
                    if (ret == 3) {
                        System.err.print("Internal compiler error.");
                    }
                    if (ret == 5) {
                        System.err.print("Virtual machine error.");
                    }
                    if (ret == 6) {
                        System.err.print("Unrecoverable exception.");
                    }
                    System.err.println(" See " + tempErr + " for details: " +  ret );
                    System.exit(1);
                }
            } else {
                if (ret == 2) {
                    System.err.println("[ERROR] Usage, syntax or configuration file error. See " + tempErr + " for details.");
                    System.exit(1);
                }
            }

            Files.deleteIfExists(Paths.get(tempOut));
            Files.deleteIfExists(Paths.get(tempErr));

            // Runs after Jack has returned, so every accepted unit has already been emitted.
            if (astEmitter != null) {
                astEmitter.emit_finish();
            }

        } catch (Exception e) {
            System.out.println("[ERROR] Uncaught exception in Jack JFE");
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
