// Stand-in for Jack's renamed ecj (com.android.jack.eclipse.jdt): the one ASTNode member Jack's copy
// has and org.eclipse.jdt:ecj:3.14.0 lacks. Woven into ecj's ASTNode, then relocated with the rest
// of ecj by the shade plugin.
package org.eclipse.jdt.internal.compiler.ast;

public aspect JackASTNodeMembers {

    /**
     * The same bit as {@link ASTNode#IsStrictlyAssigned}. The woven field keeps its name but not
     * its final (the aspect sets it from ASTNode's static initializer).
     */
    public static final int ASTNode.IsStrictlyAssignedMASK = ASTNode.IsStrictlyAssigned;
}
