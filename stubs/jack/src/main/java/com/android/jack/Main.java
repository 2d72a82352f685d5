// Stand-in for the Jack compiler: its entry points, reduced to a front-end run of Jack's ecj. The
// sources are compiled (parsed, resolved, analysed) and each unit is handed to
// JavaParser.jackCompilerRequestor; no class file and no dex is generated or written.
package com.android.jack;

import com.android.jack.frontend.java.JavaParser;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.Compiler;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.batch.FileSystem;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;
import org.eclipse.jdt.internal.compiler.util.Util;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Main {

    private static final int SUCCESS = 0;
    private static final int FAILURE_USAGE = 2;
    private static final int FAILURE_COMPILATION = 4;

    /**
     * Reads -D jack.java.source.version=V, -D jack.source.path=P, --classpath CP, --import LIB and
     * the source files. A bad command line is not thrown: it is kept in the Options, and runJack
     * reports it.
     */
    public static Options parseCommandLine(List<String> args) {
        Options options = new Options();
        for (int i = 0; i < args.size() && options.commandLineError == null; i++) {
            String arg = args.get(i);
            if (arg.equals("-D") || arg.equals("--classpath") || arg.equals("--import")) {
                if (i + 1 == args.size()) {
                    options.commandLineError = "Option \"" + arg + "\" takes an operand";
                    break;
                }
                String value = args.get(++i);
                if (arg.equals("--classpath")) {
                    options.classpath.addAll(Arrays.asList(value.split(File.pathSeparator)));
                } else if (arg.equals("--import")) {
                    // Jack imports libraries; here they are read like class path entries.
                    options.classpath.add(value);
                } else if (value.startsWith("jack.java.source.version=")) {
                    options.sourceVersion = value.substring("jack.java.source.version=".length());
                } else if (value.startsWith("jack.source.path=")) {
                    options.sourcePath.addAll(Arrays.asList(
                        value.substring("jack.source.path=".length()).split(File.pathSeparator)));
                } else {
                    // Real Jack takes many more -D properties, such as jack.android.min-api-level.
                    // This stub knows only jack.java.source.version and jack.source.path, and
                    // reports any other property as a command-line error.
                    options.commandLineError = "Unknown property \"" + value + "\"";
                }
            } else if (arg.startsWith("-")) {
                // Real Jack also has further options, such as --output-dex. This stub accepts only
                // -D, --classpath and --import, and reports any other argument that starts with a
                // dash as an invalid option.
                options.commandLineError = "\"" + arg + "\" is not a valid option";
            } else {
                options.files.add(arg);
            }
        }
        return options;
    }

    /**
     * Returns 0 on success, 4 when a unit had compile errors, 2 on a bad command line.
     */
    public static int runJack(PrintStream err, Options options) {
        String version = options.sourceVersion.matches("[3-8]") ? "1." + options.sourceVersion : options.sourceVersion;
        String level;
        try {
            level = CompilerOptions.versionFromJdkLevel(CompilerOptions.versionToJdkLevel(version));
        } catch (RuntimeException e) {
            level = "";
        }
        if (options.commandLineError == null && level.isEmpty()) {
            options.commandLineError = "Invalid value \"" + options.sourceVersion + "\" for jack.java.source.version";
        }
        if (options.commandLineError != null) {
            err.println("ERROR: " + options.commandLineError);
            return FAILURE_USAGE;
        }

        // The running JVM's system library comes first, as for ecj's batch compiler without
        // -bootclasspath; then --classpath and --import entries, then the source path.
        List<FileSystem.Classpath> paths = new ArrayList<>();
        Util.collectRunningVMBootclasspath(paths);
        for (String entry : options.classpath) {
            FileSystem.Classpath path = FileSystem.getClasspath(entry, null, null);
            if (path != null) {
                paths.add(path);
            }
        }
        for (String entry : options.sourcePath) {
            FileSystem.Classpath path = FileSystem.getClasspath(entry, null, true, null, null, null, null);
            if (path != null) {
                paths.add(path);
            }
        }
        String[] fileNames = options.files.toArray(new String[0]);
        FileSystem environment = new FileSystem(paths.toArray(new FileSystem.Classpath[0]), fileNames, false) {
        };

        Map<String, String> settings = new HashMap<>();
        settings.put(CompilerOptions.OPTION_Source, level);
        settings.put(CompilerOptions.OPTION_Compliance, level);
        settings.put(CompilerOptions.OPTION_TargetPlatform, level);
        CompilerOptions compilerOptions = new CompilerOptions(settings);
        compilerOptions.performMethodsFullRecovery = false;
        compilerOptions.performStatementsRecovery = false;
        compilerOptions.storeAnnotations = true;

        boolean[] hadErrors = new boolean[1];
        Compiler compiler = new Compiler(environment, DefaultErrorHandlingPolicies.proceedWithAllProblems(),
                compilerOptions, (CompilationResult result) -> {
                    CategorizedProblem[] problems = result.getAllProblems();
                    if (problems != null) {
                        for (CategorizedProblem problem : problems) {
                            hadErrors[0] |= problem.isError();
                            options.standardError.println((problem.isError() ? "ERROR: " : "WARNING: ")
                                    + new String(problem.getOriginatingFileName()) + ":"
                                    + problem.getSourceLineNumber() + ": " + problem.getMessage());
                        }
                    }
                }, new DefaultProblemFactory(Locale.getDefault())) {
            /**
             * ecj's own process() without code generation; the unit then goes to Jack's hook
             * before the compiler cleans it up.
             */
            @Override
            public void process(CompilationUnitDeclaration unit, int i) {
                this.lookupEnvironment.unitBeingCompleted = unit;
                this.parser.getMethodBodies(unit);
                if (unit.scope != null) {
                    unit.scope.faultInTypes();
                    unit.scope.verifyMethods(this.lookupEnvironment.methodVerifier());
                }
                unit.resolve();
                unit.analyseCode();
                unit.finalizeProblems();
                unit.compilationResult.totalUnitsKnown = this.totalUnits;
                this.lookupEnvironment.unitBeingCompleted = null;
                if (JavaParser.jackCompilerRequestor != null) {
                    JavaParser.jackCompilerRequestor.acceptResult(unit);
                }
            }
        };

        ICompilationUnit[] units = new ICompilationUnit[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            units[i] = new CompilationUnit(null, fileNames[i], null);
        }
        compiler.compile(units);
        environment.cleanup();
        return hadErrors[0] ? FAILURE_COMPILATION : SUCCESS;
    }
}
