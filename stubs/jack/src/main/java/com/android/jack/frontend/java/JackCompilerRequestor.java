// Stand-in for the Jack compiler: the hook Jack's front end calls with each compiled unit.
package com.android.jack.frontend.java;

import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;

public interface JackCompilerRequestor {

    /**
     * Called with each unit after ecj has resolved and analysed it, before the unit is cleaned up.
     */
    void acceptResult(CompilationUnitDeclaration unit);
}
