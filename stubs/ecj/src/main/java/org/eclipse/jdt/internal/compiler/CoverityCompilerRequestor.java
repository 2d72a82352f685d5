// Stand-in for the requestor hook of the Eclipse compiler (ecj) build that the capture front end
// runs on: Compiler.drarinexCompilerRequestor is called with each unit that ecj has resolved and
// analysed, before ecj cleans it up (woven in by DrarinexHooks.aj).
package org.eclipse.jdt.internal.compiler;

import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;

public interface CoverityCompilerRequestor {
    void acceptResult(CompilationUnitDeclaration unit);
}
