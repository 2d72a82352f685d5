// Adds the hooks of the Eclipse compiler (ecj) build that the capture front end runs on: woven
// into org.eclipse.jdt:ecj:3.14.0 at build time, it gives ecj the members that JavaMain uses.
package org.eclipse.jdt.internal.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jdt.internal.compiler.apt.dispatch.RoundDispatcher;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.batch.ClasspathDirectory;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.batch.Main;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;
import org.eclipse.jdt.internal.compiler.lookup.BlockScope;
import org.eclipse.jdt.internal.compiler.lookup.ClassScope;
import org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope;

privileged aspect DrarinexHooks {

    public static CoverityCompilerRequestor Compiler.drarinexCompilerRequestor;
    public static boolean CompilationResult.drarinexNoCodeGen;
    public static Collection<String> ClasspathDirectory.classFileNamesToEmit = new LinkedHashSet<String>();
    public static List<String> RoundDispatcher.drarinexAnnotationErrors = new ArrayList<String>();

    private List<String> CompilationResult.classFileNames = new ArrayList<String>();

    public List<String> CompilationResult.getClassFileNames() {
        return this.classFileNames;
    }

    public char[] CompilationUnit.getAbsoluteFileName() {
        return new File(new String(this.fileName)).getAbsolutePath().toCharArray();
    }

    // 0: no --drarinex-timestamp-before-native-run given
    private static long timestampBeforeNativeRun;

    // Compiler.process has resolved, analysed and finalized the problems of the unit; ecj calls
    // unit.cleanUp() only after it returns.
    after(CompilationUnitDeclaration unit) returning:
            execution(void Compiler.process(CompilationUnitDeclaration, int)) && args(unit, *) {
        if (Compiler.drarinexCompilerRequestor != null) {
            Compiler.drarinexCompilerRequestor.acceptResult(unit);
        }
    }

    // The class file names come from the bindings, with the rules ecj's generateCode follows:
    // problem types carry their member types but no local types, unreachable local types and
    // methods with errors produce nothing. Local type names are set by analyseCode.
    void around(final CompilationUnitDeclaration unit):
            execution(void CompilationUnitDeclaration.generateCode()) && this(unit) {
        final List<String> names = unit.compilationResult.classFileNames;
        if (unit.ignoreFurtherInvestigation) {
            if (unit.types != null) {
                for (TypeDeclaration type : unit.types) {
                    if (type.binding != null) {
                        addProblemType(type, names);
                    }
                }
            }
        } else {
            unit.traverse(new ASTVisitor() {
                public boolean visit(TypeDeclaration type, CompilationUnitScope scope) {
                    return add(type);
                }
                public boolean visit(TypeDeclaration type, ClassScope scope) {
                    return add(type);
                }
                public boolean visit(TypeDeclaration type, BlockScope scope) {
                    return (type.bits & ASTNode.IsReachable) != 0 && add(type);
                }
                public boolean visit(MethodDeclaration method, ClassScope scope) {
                    return !method.ignoreFurtherInvestigation;
                }
                public boolean visit(ConstructorDeclaration method, ClassScope scope) {
                    return !method.ignoreFurtherInvestigation;
                }
                private boolean add(TypeDeclaration type) {
                    if (type.binding == null) {
                        return false;
                    }
                    if (type.ignoreFurtherInvestigation) {
                        addProblemType(type, names);
                        return false;
                    }
                    names.add(new String(type.binding.constantPoolName()) + ".class");
                    return true;
                }
            }, unit.scope);
            if (unit.moduleDeclaration != null && !unit.moduleDeclaration.ignoreFurtherInvestigation) {
                names.add("module-info.class");
            }
        }
        if (!CompilationResult.drarinexNoCodeGen) {
            proceed(unit);
        }
    }

    private static void addProblemType(TypeDeclaration type, List<String> names) {
        names.add(new String(type.binding.constantPoolName()) + ".class");
        if (type.memberTypes != null) {
            for (TypeDeclaration member : type.memberTypes) {
                if (member.binding != null) {
                    addProblemType(member, names);
                }
            }
        }
    }

    // Each class file that a class-path folder hands to ecj, by path, once.
    after(ClasspathDirectory dir, String qualifiedBinaryFileName) returning(NameEnvironmentAnswer answer):
            execution(NameEnvironmentAnswer ClasspathDirectory.findClassInternal(char[], String, String, boolean))
            && this(dir) && args(*, *, qualifiedBinaryFileName, *) {
        if (answer != null && answer.isBinaryType()) {
            ClasspathDirectory.classFileNamesToEmit.add(dir.path + qualifiedBinaryFileName);
        }
    }

    // findClassInternal takes the .java when it is newer than the .class; a class file written at
    // or after the timestamp counts as older than its source, so the source is read.
    long around(File file): call(long File.lastModified()) && target(file)
            && withincode(NameEnvironmentAnswer ClasspathDirectory.findClassInternal(char[], String, String, boolean)) {
        long modified = proceed(file);
        if (timestampBeforeNativeRun != 0 && file.getName().endsWith(".class") && modified >= timestampBeforeNativeRun) {
            return Long.MIN_VALUE;
        }
        return modified;
    }

    // --drarinex-timestamp-before-native-run <millis> is taken out before ecj reads its options.
    void around(String[] argv): execution(void Main.configure(String[])) && args(argv) {
        timestampBeforeNativeRun = 0;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; argv != null && i < argv.length; i++) {
            if (argv[i].equals("--drarinex-timestamp-before-native-run") && i + 1 < argv.length) {
                timestampBeforeNativeRun = Long.parseLong(argv[++i]);
            } else {
                rest.add(argv[i]);
            }
        }
        proceed(argv == null ? null : rest.toArray(new String[0]));
    }
}
