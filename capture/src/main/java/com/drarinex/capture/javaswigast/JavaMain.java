/*
 * Runs the Eclipse batch compiler (ecj) as a front end that generates no code. It builds the ecj
 * arguments from the emit configuration, installs a static requestor that passes each compiled
 * unit to processCompilationUnit, and sends ecj's output to temporary files or, when an
 * environment variable is set, to the console. For each unit, problems are printed and recorded in
 * a fresh ErrorState, output class file names are collected, and the unit is emitted. After the
 * compile, class file names from the class-path scan, minus those under the jmod extraction
 * directory, are added, and emit_finish is called once.
 */
package com.drarinex.capture.javaswigast;

import FrontierAPISwig.ast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.CoverityCompilerRequestor;
import org.eclipse.jdt.internal.compiler.apt.dispatch.RoundDispatcher;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.batch.ClasspathDirectory;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.batch.Main;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;

public class JavaMain extends ParserMain {

    /**
     * Its processedAtLeastOneCU flag is set for each unit and read after the compile, so a failed
     * compile that produced no units can be told apart from one with partial results.
     */
    InternalASTEmitter astEmitter;

    public JavaMain(EmitConfiguration emitConfig) {
        super(emitConfig);
        astEmitter = new InternalASTEmitter(emitConfig);
    }

    /**
     * This is a plain string-prefix test against the canonical directory. For example, with that
     * directory at /t/jmods, /t/jmods/java.base/A.class is dropped and /lib/B.class is kept.
     */
    private List<String> filteredClassFileNamesToEmit() throws IOException {
        // ecj names class-path folders by their canonical path, and tmpDir may be relative.
        String jmodExtractionDir = new File(emitConfig.jmodExtractionDir).getCanonicalPath();
        return ClasspathDirectory.classFileNamesToEmit.stream()
            .filter(e -> !e.startsWith(jmodExtractionDir))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Batch CompilationUnit instances supply their absolute name; any other ICompilationUnit falls
     * back to getFileName.
     */
    private String getAbsoluteFilePathFromCU(ICompilationUnit cu) {
        if (cu instanceof CompilationUnit) {
            CompilationUnit comp = (CompilationUnit) cu;
            return String.valueOf(comp.getAbsoluteFileName());
        }
        return String.valueOf(cu.getFileName());
    }

    private void processCompilationUnit(CompilationUnitDeclaration cu) {

        // Set first, so a unit that is skipped or throws still counts as processed for the failure
        // check in runNativeCompiler.
        astEmitter.processedAtLeastOneCU = true;
        timer.startTimer(Timings.MIDDLEEND);
        final ErrorState errorState = new ErrorState(emitConfig.failOnRecoverableError);
        final String sourceFilePath = getAbsoluteFilePathFromCU(cu.compilationResult().getCompilationUnit());
        // Module-info units are skipped only when a primary path is configured and differs by
        // exact string comparison; with an empty setting, every module-info unit is emitted.
        if (cu.isModuleInfo() && !emitConfig.primaryModuleInfoFile.isEmpty() &&
            !sourceFilePath.equals(emitConfig.primaryModuleInfoFile)) {
            // Skip module-info files that are not our 'primary' module for
            // compilation
            timer.startTimer(Timings.FRONTEND);
            return;
        }
        try {
            final String sourceFileEncoding = emitConfig.encoding;
            final String icuFileEncoding = ast.getICUEncodingNameFromJavaName(sourceFileEncoding);

            CategorizedProblem[] problems = cu.compilationResult().getProblems();
            if (problems != null && problems.length > 0) {
                int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
                boolean downgradeErrors = !emitConfig.failOnRecoverableError;
                boolean handleMissingTypes = emitConfig.handleMissingTypes;
                for (int i = 0; i < problems.length; ++i) {
                    // Only this lenient test, with missing-type handling applied, feeds
                    // errorState, and only when recoverable errors are fatal.
                    boolean recordError = InternalASTEmitter.problemIsRealError(problems[i], handleMissingTypes);
                    if (recordError && !downgradeErrors) {
                        errorState.recordError();
                    }
                    boolean printError = (emitConfig.verbose || recordError) && !handleMissingTypes;
                    boolean printAsError = recordError;
                    // In this mode, printing switches to the strict test while errorState still
                    // follows the lenient one. So a problem the lenient test excuses but the
                    // strict test counts is printed as an error but not recorded.
                    if (handleMissingTypes && emitConfig.printMissingTypeErrors) {
                        boolean isError = (recordError || InternalASTEmitter.problemIsRealError(problems[i], false));
                        printError = emitConfig.verbose || isError;
                        printAsError = isError;
                    }
                    if (printError) {
                        InternalASTHelper.printDiagnostic(sourceFilePath, lineSep, downgradeErrors, printAsError,
                                                          problems[i].getSourceStart(),
                                                          problems[i].getMessage());
                    }
                }
            }

            // The unit's class file names are placed under the output directory relative to the
            // source's parent directory, and they accumulate in outputFileNames across all units.
            String parentDir = Util.constructParentDirectory(String.valueOf(cu.compilationResult().getFileName()));
            outputFileNames.addAll(Util.constructOutputFileNames(cu.compilationResult().getClassFileNames(),
                                                            parentDir, emitConfig.outputDir));

            if (emitConfig.dumpNativeAST) {
                // A unit with errors is printed through toString instead of being walked by the
                // dumper.
                if (cu.hasErrors()) {
                    System.out.println("Compilation unit has errors. AST cannot be dumped.");
                    System.out.println(cu.toString());
                } else {
                    cu.traverse(new InternalASTDumper(cu), cu.scope);
                }
            }

            astEmitter.emit(sourceFilePath, icuFileEncoding, cu, errorState,
                cu.isModuleInfo());
        } catch (Exception e) {
            System.out.println("[ERROR] Exception while emitting: " + sourceFilePath);
            e.printStackTrace();
        }
        timer.startTimer(Timings.FRONTEND);
    }

    @Override
    protected List<String> constructNativeCommandLine() {
        List<String> args = new ArrayList<String>();
        final String tempDir = ast.get_temp_path_str();
        final String generatedSourceTempDir = ast.get_temp_file_name("gensrc");
        // -noExit stops ecj from calling System.exit. -d and -s send class files and generated
        // sources to temporary locations, and unused-code warnings are turned off.
        args.addAll(Arrays.asList("-noExit", "-d", tempDir, "-s", generatedSourceTempDir, "-warn:-unused"));
        boolean moduleSystem = false;
        if (!emitConfig.sourceVersion.isEmpty()) {
            args.addAll(Arrays.asList("-source", emitConfig.sourceVersion));
            String sv = emitConfig.sourceVersion;
            // Only these exact spellings match; for example, "1.6" and "6" set the property but
            // "1.6.0" does not.
            if (sv.equals("1.3") || sv.equals("1.4") || sv.equals("1.5") || sv.equals("5") || sv.equals("5.0") ||
                sv.equals("1.6") || sv.equals("6") || sv.equals("6.0")) {
                System.setProperty("tolerateIllegalAmbiguousVarargsInvocation", "true");
            }
            // Levels 9 and 10 add the matching compliance flag and mark the run as module-based,
            // which suppresses -bootclasspath below. Later levels are passed only through -source.
            if (sv.equals("1.9") || sv.equals("9") || sv.equals("9.0")) {
                args.add("-9");
                moduleSystem = true;
            }
            if (sv.equals("1.10") || sv.equals("10") || sv.equals("10.0")) {
                args.add("-10");
                moduleSystem = true;
            }
        }
        if (!emitConfig.bootClassPath.isEmpty() && !moduleSystem) {
            args.addAll(Arrays.asList("-bootclasspath", emitConfig.bootClassPath));
        }
        if (!emitConfig.classPath.isEmpty()) {
            args.addAll(Arrays.asList("-classpath", emitConfig.classPath));
        }
        // -sourcepath is dropped whenever a module source path is given.
        if (!emitConfig.sourcePath.isEmpty() && emitConfig.moduleSourcePath.isEmpty()) {
            args.addAll(Arrays.asList("-sourcepath", emitConfig.sourcePath));
        }
        if (!emitConfig.encoding.isEmpty()) {
            args.addAll(Arrays.asList("-encoding", emitConfig.encoding));
        }
        if (emitConfig.verbose) {
            args.add("-verbose");
        }
        if (emitConfig.webappMode) {
            args.add("-nowarn");
        }
        // Each list entry becomes its own option pair, so two export entries yield --add-exports
        // twice.
        emitConfig.addExports.forEach(arg -> args.addAll(Arrays.asList("--add-exports", arg)));
        emitConfig.addModules.forEach(arg -> args.addAll(Arrays.asList("--add-modules", arg)));
        emitConfig.addReads.forEach(arg -> args.addAll(Arrays.asList("--add-reads", arg)));
        emitConfig.patchModule.forEach(arg -> args.addAll(Arrays.asList("--patch-module", arg)));
        if (!emitConfig.limitModules.isEmpty()) {
            args.addAll(Arrays.asList("--limit-modules", emitConfig.limitModules));
        }
        if (!emitConfig.modulePath.isEmpty()) {
            args.addAll(Arrays.asList("--module-path", emitConfig.modulePath));
        }
        if (!emitConfig.moduleSourcePath.isEmpty()) {
            args.addAll(Arrays.asList("--module-source-path", emitConfig.moduleSourcePath));
        }
        if (!emitConfig.system.isEmpty()) {
            args.addAll(Arrays.asList("--system", emitConfig.system));
        }
        if (!emitConfig.upgradeModulePath.isEmpty()) {
            args.addAll(Arrays.asList("--upgrade-module-path", emitConfig.upgradeModulePath));
        }
        if (emitConfig.timestampBeforeNativeRun != 0) {
            args.addAll(Arrays.asList("--drarinex-timestamp-before-native-run",
                        Long.toString(emitConfig.timestampBeforeNativeRun)));
        }

        // Drop duplicate file entries while keeping their order
        args.addAll(new LinkedHashSet<>(emitConfig.files));
        return args;
    }

    @Override
    protected void runNativeCompiler(List<String> args) {
        if (!emitConfig.webappMode) {
            System.out.println("Using Eclipse FE");
        }
        // Both static switches are set before Main.compile, so every unit ecj accepts reaches
        // processCompilationUnit.
        org.eclipse.jdt.internal.compiler.Compiler.drarinexCompilerRequestor =  new CoverityCompilerRequestor() {
            public void acceptResult(CompilationUnitDeclaration unit) {
                processCompilationUnit(unit);
            }
        };
        CompilationResult.drarinexNoCodeGen = true;

        // The variable only has to be present; its value is ignored. Without it, output goes to
        // UTF-8 temporary files that are removed in finally.
        boolean printToStd = System.getenv("COV_EMIT_ECLIPSE_NATIVE_OUTPUT") != null;
        PrintWriter outWriter = null;
        PrintWriter errWriter = null;
        String tempOut = ast.get_temp_file_name("ecj.out");
        String tempErr = ast.get_temp_file_name("ecj.err");
        try {
            if (printToStd) {
                Writer systemOutWriter = new OutputStreamWriter(System.out, "UTF-8");
                outWriter = new PrintWriter(systemOutWriter);
                Writer systemErrWriter = new OutputStreamWriter(System.err, "UTF-8");
                errWriter = new PrintWriter(systemErrWriter);
            } else {
                outWriter = new PrintWriter(tempOut, "UTF-8");
                errWriter = new PrintWriter(tempErr, "UTF-8");
            }
            // A false result is not fatal on its own. Only when no unit reached
            // processCompilationUnit is the captured output replayed to stderr and the process
            // ended with status 1.
            boolean success = Main.compile(args.toArray(new String[0]), outWriter, errWriter, null);

            // Annotation-processing errors are reported only as warnings.
            if (!RoundDispatcher.drarinexAnnotationErrors.isEmpty()) {
                System.err.println("[WARNING] Internal errors encountered in Eclipse annotation processing:");
                for (String errString : RoundDispatcher.drarinexAnnotationErrors) {
                    System.err.println("    " + errString);
                }
            }

            if (!success && !astEmitter.processedAtLeastOneCU) {
                if (!printToStd) {
                    Path out = Paths.get(tempOut);
                    Path err = Paths.get(tempErr);
                    if (Files.exists(out)) {
                        Files.lines(out).forEach(System.err::println);
                    }
                    if (Files.exists(err)) {
                        Files.lines(err).forEach(System.err::println);
                    }
                }
                System.err.println("[ERROR] Internal Eclipse error. Failed to emit any files.");
                System.exit(1);
            }

            // Class file names are collected only after Main.compile returns, and then emit_finish
            // runs once for the whole run.
            classFileNamesToEmit.addAll(filteredClassFileNamesToEmit());
            astEmitter.emit_finish();
        } catch (Exception e) {
            System.err.println("[ERROR] Uncaught exception in Eclipse JFE");
            e.printStackTrace(System.err);
            System.exit(1);
        } finally {
            // Console writers stay open because closing them would close System.out and
            // System.err. Only the temp-file writers are closed, before both files are deleted.
            if (!printToStd) {
                try {
                    if (errWriter != null) {
                        errWriter.close();
                    }
                    if (outWriter != null) {
                        outWriter.close();
                    }
                    Files.deleteIfExists(Paths.get(tempOut));
                    Files.deleteIfExists(Paths.get(tempErr));
                } catch (Exception e) {
                    System.err.println("[WARNING] Exception while cleaning up ecj temporary output files.");
                    e.printStackTrace(System.err);
                }
            }
        }
    }
}
