/*
 * Prints a compiler AST as an indented text tree on standard output, one line per node, using the
 * compiler's own visitor walk. Each visit override hands its node to beginVisit. That prints the
 * node's class name, its start and end as line and column pairs, and a syntax-error marker when
 * the node is flagged, and it goes one level deeper. Each matching endVisit override calls the
 * no-argument endVisit, which climbs back up a level. The indent counter and the barLocations list
 * are the state these two halves share, so every node that is entered must also be ended for later
 * prefixes to line up. String literals, int literals and single-name references get an extra
 * detail line with their constant or token, and all positions are mapped through the line
 * separator table of the unit given to the constructor.
 */
package com.drarinex.capture.javaswigast;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.internal.compiler.ASTVisitor;
import org.eclipse.jdt.internal.compiler.ast.AND_AND_Expression;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.jdt.internal.compiler.ast.ArrayQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ArrayReference;
import org.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import org.eclipse.jdt.internal.compiler.ast.AssertStatement;
import org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import org.eclipse.jdt.internal.compiler.ast.Block;
import org.eclipse.jdt.internal.compiler.ast.BreakStatement;
import org.eclipse.jdt.internal.compiler.ast.CaseStatement;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.CharLiteral;
import org.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import org.eclipse.jdt.internal.compiler.ast.Clinit;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import org.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import org.eclipse.jdt.internal.compiler.ast.DoStatement;
import org.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import org.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import org.eclipse.jdt.internal.compiler.ast.EqualExpression;
import org.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import org.eclipse.jdt.internal.compiler.ast.ExtendedStringLiteral;
import org.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import org.eclipse.jdt.internal.compiler.ast.ForStatement;
import org.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import org.eclipse.jdt.internal.compiler.ast.IfStatement;
import org.eclipse.jdt.internal.compiler.ast.ImportReference;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import org.eclipse.jdt.internal.compiler.ast.IntLiteral;
import org.eclipse.jdt.internal.compiler.ast.IntersectionCastTypeReference;
import org.eclipse.jdt.internal.compiler.ast.Javadoc;
import org.eclipse.jdt.internal.compiler.ast.JavadocAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.JavadocArgumentExpression;
import org.eclipse.jdt.internal.compiler.ast.JavadocArrayQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocArraySingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocFieldReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocImplicitTypeReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocMessageSend;
import org.eclipse.jdt.internal.compiler.ast.JavadocQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocReturnStatement;
import org.eclipse.jdt.internal.compiler.ast.JavadocSingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.JavadocSingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import org.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.ast.LongLiteral;
import org.eclipse.jdt.internal.compiler.ast.MarkerAnnotation;
import org.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.NormalAnnotation;
import org.eclipse.jdt.internal.compiler.ast.NullLiteral;
import org.eclipse.jdt.internal.compiler.ast.OR_OR_Expression;
import org.eclipse.jdt.internal.compiler.ast.ParameterizedQualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ParameterizedSingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.PostfixExpression;
import org.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedSuperReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import org.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import org.eclipse.jdt.internal.compiler.ast.SingleMemberAnnotation;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.SingleTypeReference;
import org.eclipse.jdt.internal.compiler.ast.StringLiteral;
import org.eclipse.jdt.internal.compiler.ast.StringLiteralConcatenation;
import org.eclipse.jdt.internal.compiler.ast.SuperReference;
import org.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import org.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import org.eclipse.jdt.internal.compiler.ast.ThisReference;
import org.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import org.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import org.eclipse.jdt.internal.compiler.ast.TryStatement;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeParameter;
import org.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import org.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import org.eclipse.jdt.internal.compiler.ast.WhileStatement;
import org.eclipse.jdt.internal.compiler.ast.Wildcard;
import org.eclipse.jdt.internal.compiler.lookup.BlockScope;
import org.eclipse.jdt.internal.compiler.lookup.ClassScope;
import org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope;
import org.eclipse.jdt.internal.compiler.lookup.MethodScope;

/**
 * Overrides visit and endVisit in pairs for each node type and scope listed here. Node kinds
 * without an override fall back to the inherited methods, and this class prints no line of their
 * own for them.
 */
public class InternalASTDumper extends ASTVisitor {
    /**
     * Unit whose compilation result supplies the line separator positions used to turn character
     * offsets into line and column. It must be the unit being traversed, or positions are mapped
     * against another file's line breaks.
     */
    CompilationUnitDeclaration cu;
    /**
     * Stack of depths pushed by printSimpleName and popped by endVisit. printIndent draws a
     * vertical bar at any column whose depth is in the list. Because pushes and pops follow indent
     * step for step, the list holds 1 up to indent minus 1 whenever a node line is printed.
     */
    List<Integer> barLocations;
    /**
     * Depth of the node being printed: 0 before any node is entered, 1 for the first node visited,
     * and one more for each level below it.
     */
    int indent = 0;

    /**
     * Starts with an empty bar stack and depth 0. Nothing resets this state afterwards; it only
     * returns to depth 0 and an empty list when every node that printed a line has also had its
     * endVisit.
     */
    InternalASTDumper(CompilationUnitDeclaration unit) {
        this.cu = unit;
        this.barLocations = new ArrayList<Integer>();
    }

    /**
     * Maps an absolute character offset to a line and column pair through the helper, using the
     * unit's recorded line separator offsets. The printed label reads index 0 as the line and
     * index 1 as the column.
     */
    int[] getLineColumn(int pos) {
        return InternalASTHelper.getLineColumn(cu.compilationResult().getLineSeparatorPositions(), pos);
    }

    /**
     * Undoes one printSimpleName: it drops the most recent bar entry and steps the depth back by
     * one. Called once more than nodes entered, size minus 1 is -1 and the list throws
     * IndexOutOfBoundsException.
     */
    void endVisit() {
        // The argument is an int, so List.remove(int) removes by position, here the last one, and
        // not the element equal to that number. Since entries are pushed in increasing depth
        // order, the last one is always the current depth.
        barLocations.remove(barLocations.size() - 1);
        indent--;
    }

    /**
     * Builds the left margin two characters per level. Depth 0 is never pushed, so the first
     * column is always two spaces. Trace with indent 3 and list [1, 2]: i=0 gives two spaces, i=1
     * and i=2 each give a bar, so the prefix is two spaces followed by two bar-and-space pairs.
     */
    void printIndent() {
        for (int i = 0; i < indent; i++) {
            // The int is boxed to Integer and contains compares by equals, scanning the list once
            // per column, so each margin costs about depth squared comparisons.
            if (barLocations.contains(i)) {
                System.out.print("| ");
            } else {
                System.out.print("  ");
            }
        }
    }

    /**
     * Every output line, both node labels and detail lines, goes through here, so all of them
     * carry the margin for the current depth.
     */
    void printLine(String s) {
        printIndent();
        System.out.println(s);
    }

    /**
     * Puts five extra spaces after the margin so a node's detail sits just past the node's own
     * label marker. This is called after printSimpleName has already pushed the new depth, but the
     * margin loop stops below that depth, so the detail line gets the same margin as its node
     * line.
     */
    void printParameterLine(String s) {
        printLine("     " + s);
    }

    /**
     * Writes one node label and enters a new level. The order matters: indent is raised before
     * printing, so the node is drawn one level under its parent. The bar for the new depth is
     * pushed only after printing, so it shows on the node's children and not on the node's own
     * line. For example, a child of the first node prints with indent 2 and a margin of two spaces
     * plus one bar.
     */
    void printSimpleName(ASTNode astNode) {
        String extraText = "";
        // node flagged as containing a syntax error
        if ((astNode.bits & ASTNode.HasSyntaxErrors) != 0) {
            extraText += " syntax error";
        }

        // Only a non-empty marker is wrapped, giving "( syntax error )" with the leading space
        // kept, so nodes without the flag get no parentheses at all.
        if (!extraText.isEmpty()) {
            extraText = "(" + extraText + " )";
        }

        indent += 1;

        // Both ends of the node's source range are converted separately, so a node spanning
        // several lines shows different start and end lines.
        int[] startLoc = getLineColumn(astNode.sourceStart);
        int[] endLoc = getLineColumn(astNode.sourceEnd);
        // The label is the node's runtime class name, not the overload that was called, followed
        // by the range in the form (startLine,startColumn-endLine,endColumn). For an if statement
        // whose range converts to 3,5 and 6,9 the line reads "+- @IfStatement(3,5-6,9)".
        printLine("+- @" + astNode.getClass().getSimpleName() + "(" + startLoc[0] + "," + startLoc[1] + "-" + endLoc[0] + "," + endLoc[1] + ")" + extraText);

        // Pushing the depth after the label is printed is what lets every descendant draw a bar in
        // this node's column until endVisit pops it.
        barLocations.add(indent);
    }

    /**
     * Fallback for every node type without a dedicated overload below. It returns true, which
     * tells the traversal to descend into the node's children.
     */
    boolean beginVisit(ASTNode astNode) {
        printSimpleName(astNode);
        return true;
    }

    /**
     * Chosen by Java overload resolution whenever the argument's declared type is StringLiteral or
     * a subtype of it. It prints the node label first and then the constant's string value between
     * quotes. The characters are written as they are, so a literal containing a line break spans
     * several output lines.
     */
    boolean beginVisit(StringLiteral strLit) {
        printSimpleName(strLit);
        printParameterLine("constant= \"" + strLit.constant.stringValue() + "\"");
        return true;
    }

    /**
     * Picked for arguments declared as IntLiteral; it prints the label followed by the literal's
     * constant as an int.
     */
    boolean beginVisit(IntLiteral intLit) {
        printSimpleName(intLit);
        printParameterLine("constant= " + intLit.constant.intValue());
        return true;
    }

    /**
     * Picked for arguments declared as SingleNameReference. The token is a char array, and
     * String.valueOf(char[]) builds a string from its characters, so the name itself is printed
     * rather than an array reference.
     */
    boolean beginVisit(SingleNameReference nameRef) {
        printSimpleName(nameRef);
        printParameterLine("token= " + String.valueOf(nameRef.token));
        return true;
    }

    /**
     * Each endVisit override matches the visit override for the same node type and scope, and all
     * of them ignore both arguments and pop one level. A visit without its endVisit for some type
     * would leave an extra bar and depth behind, shifting every later line to the right. An
     * endVisit without its visit would pop a level belonging to an ancestor.
     */
    @Override
    public void endVisit(AllocationExpression allocationExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(AND_AND_Expression and_and_Expression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(AnnotationMethodDeclaration annotationTypeDeclaration, ClassScope classScope) {
            endVisit();
    }

    /**
     * Arguments are covered in both the block-scope and class-scope variants. Whichever variant
     * the traversal calls, the matching visit pushed a level that this pops.
     */
    @Override
    public void endVisit(Argument argument, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(Argument argument, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayAllocationExpression arrayAllocationExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayInitializer arrayInitializer, BlockScope blockScope) {
            endVisit();
    }

    /**
     * The class-scope variant pops the level pushed by the class-scope visit of the same
     * initializer.
     */
    @Override
    public void endVisit(ArrayInitializer arrayInitializer, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayReference arrayReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayTypeReference arrayTypeReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ArrayTypeReference arrayTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(AssertStatement assertStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(Assignment assignment, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(BinaryExpression binaryExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(Block block, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(BreakStatement breakStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(CaseStatement caseStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(CastExpression castExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(CharLiteral charLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ClassLiteralAccess classLiteral, BlockScope blockScope) {
            endVisit();
    }

    /**
     * Pops the level pushed when the static-initializer node was entered.
     */
    @Override
    public void endVisit(Clinit clinit, ClassScope scope) {
            endVisit();
    }

    /**
     * For a walk that starts at the compilation unit this is the last call, bringing indent back
     * to 0 and emptying the bar stack.
     */
    @Override
    public void endVisit(CompilationUnitDeclaration compilationUnitDeclaration, CompilationUnitScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(CompoundAssignment compoundAssignment, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ConditionalExpression conditionalExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ConstructorDeclaration constructorDeclaration, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ContinueStatement continueStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(DoStatement doStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(DoubleLiteral doubleLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(EmptyStatement emptyStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(EqualExpression equalExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ExplicitConstructorCall explicitConstructor, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ExtendedStringLiteral extendedStringLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(FalseLiteral falseLiteral, BlockScope blockScope) {
            endVisit();
    }

    /**
     * Field declarations are paired through the method-scope variant, the same scope type their
     * visit override takes.
     */
    @Override
    public void endVisit(FieldDeclaration fieldDeclaration, MethodScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(FieldReference fieldReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(FieldReference fieldReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(FloatLiteral floatLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ForeachStatement forStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ForStatement forStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(IfStatement ifStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ImportReference importRef, CompilationUnitScope scope) {
            endVisit();
    }

    /**
     * Initializers also use the method-scope variant, and it must stay aligned with the visit
     * override's scope type for push and pop to match.
     */
    @Override
    public void endVisit(Initializer initializer, MethodScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(InstanceOfExpression instanceOfExpression, BlockScope scope) {
            endVisit();
    }

    /**
     * Intersection cast type references pop in both block and class scope, mirroring the two visit
     * overrides.
     */
    @Override
    public void endVisit(IntersectionCastTypeReference intersectionCastTypeReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(IntersectionCastTypeReference intersectionCastTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(IntLiteral intLiteral, BlockScope blockScope) {
            endVisit();
    }

    /**
     * Javadoc nodes and the Javadoc reference and expression nodes that follow are ended in both
     * scopes, so their tree levels close like any other node's.
     */
    @Override
    public void endVisit(Javadoc javadoc, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(Javadoc javadoc, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocAllocationExpression expression, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocAllocationExpression expression, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArgumentExpression expression, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArgumentExpression expression, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArrayQualifiedTypeReference typeRef, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArrayQualifiedTypeReference typeRef, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArraySingleTypeReference typeRef, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocArraySingleTypeReference typeRef, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocFieldReference fieldRef, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocFieldReference fieldRef, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocImplicitTypeReference implicitTypeReference, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocImplicitTypeReference implicitTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocMessageSend messageSend, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocMessageSend messageSend, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocQualifiedTypeReference typeRef, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocQualifiedTypeReference typeRef, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocReturnStatement statement, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocReturnStatement statement, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocSingleNameReference argument, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocSingleNameReference argument, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocSingleTypeReference typeRef, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(JavadocSingleTypeReference typeRef, ClassScope scope) {
            endVisit();
    }

    /**
     * A labeled statement pops its own level after its inner statement has been printed and
     * closed.
     */
    @Override
    public void endVisit(LabeledStatement labeledStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(LambdaExpression lambdaExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(LocalDeclaration localDeclaration, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(LongLiteral longLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(MarkerAnnotation annotation, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(MarkerAnnotation annotation, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(MemberValuePair pair, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(MemberValuePair pair, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(MessageSend messageSend, BlockScope blockScope) {
            endVisit();
    }

    /**
     * The method's level is popped only after all of its arguments, annotations and body
     * statements have closed theirs.
     */
    @Override
    public void endVisit(MethodDeclaration methodDeclaration, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(NormalAnnotation annotation, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(NormalAnnotation annotation, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(NullLiteral nullLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(OR_OR_Expression or_or_Expression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(PostfixExpression postfixExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(PrefixExpression prefixExpression, BlockScope blockScope) {
            endVisit();
    }

    /**
     * Qualified allocations pop one level like plain allocations; the two node types are paired
     * separately.
     */
    @Override
    public void endVisit(QualifiedAllocationExpression qualifiedAllocationExpression, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedNameReference qualifiedNameReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedNameReference qualifiedNameReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedSuperReference qualifiedSuperReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedSuperReference qualifiedSuperReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedThisReference qualifiedThisReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedThisReference qualifiedThisReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedTypeReference qualifiedTypeReference, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(QualifiedTypeReference qualifiedTypeReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ReferenceExpression referenceExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ReturnStatement returnStatement, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(SingleMemberAnnotation annotation, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(SingleMemberAnnotation annotation, ClassScope scope) {
            endVisit();
    }

    /**
     * Pops the level pushed by beginVisit for a name reference. The token detail line added no
     * level of its own, so one pop is enough.
     */
    @Override
    public void endVisit(SingleNameReference singleNameReference, BlockScope blockScope) {
        endVisit();
    }

    @Override
    public void endVisit(SingleNameReference singleNameReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(SingleTypeReference singleTypeReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(SingleTypeReference singleTypeReference, ClassScope scope) {
            endVisit();
    }

    /**
     * The literal's constant line added no depth, so this single pop balances the single push from
     * its visit.
     */
    @Override
    public void endVisit(StringLiteral stringLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(StringLiteralConcatenation literal, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(SuperReference superReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(SwitchStatement switchStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(SynchronizedStatement synchronizedStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ThisReference thisReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(ThisReference thisReference, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(ThrowStatement throwStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(TrueLiteral trueLiteral, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(TryStatement tryStatement, BlockScope blockScope) {
            endVisit();
    }

    /**
     * A type declaration is paired in three scope variants, one per visit override, and each pops
     * exactly one level.
     */
    @Override
    public void endVisit(TypeDeclaration localTypeDeclaration, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(TypeDeclaration memberTypeDeclaration, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(TypeDeclaration typeDeclaration, CompilationUnitScope scope) {
            // The compilation-unit-scope variant pops the level for a type declared at the
            // outermost level of the file.
            endVisit();
    }

    @Override
    public void endVisit(TypeParameter typeParameter, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(TypeParameter typeParameter, ClassScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(UnaryExpression unaryExpression, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(UnionTypeReference unionTypeReference, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(UnionTypeReference unionTypeReference, ClassScope scope) {
            endVisit();
    }

    /**
     * Loop nodes close after their condition and body subtrees, so the bar for the loop runs down
     * the margin of every line printed inside it.
     */
    @Override
    public void endVisit(WhileStatement whileStatement, BlockScope blockScope) {
            endVisit();
    }

    @Override
    public void endVisit(Wildcard wildcard, BlockScope scope) {
            endVisit();
    }

    @Override
    public void endVisit(Wildcard wildcard, ClassScope scope) {
            // Wildcards in class scope close the same way as in block scope, ending the list of
            // paired endVisit overrides.
            endVisit();
    }

    /**
     * Each visit override returns beginVisit's result, which is always true here, so the traversal
     * never skips a subtree and every child gets its own line.
     */
    @Override
    public boolean visit(AllocationExpression allocationExpression, BlockScope blockScope) {
        return beginVisit(allocationExpression);
    }

    @Override
    public boolean visit(AND_AND_Expression and_and_Expression, BlockScope blockScope) {
        return beginVisit(and_and_Expression);
    }

    @Override
    public boolean visit(AnnotationMethodDeclaration annotationTypeDeclaration, ClassScope classScope) {
        return beginVisit(annotationTypeDeclaration);
    }

    @Override
    public boolean visit(Argument argument, BlockScope scope) {
        return beginVisit(argument);
    }

    @Override
    public boolean visit(Argument argument, ClassScope scope) {
        return beginVisit(argument);
    }

    @Override
    public boolean visit(ArrayAllocationExpression arrayAllocationExpression, BlockScope blockScope) {
        return beginVisit(arrayAllocationExpression);
    }

    @Override
    public boolean visit(ArrayInitializer arrayInitializer, BlockScope blockScope) {
        return beginVisit(arrayInitializer);
    }

    @Override
    public boolean visit(ArrayInitializer arrayInitializer, ClassScope scope) {
        return beginVisit(arrayInitializer);
    }

    @Override
    public boolean visit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, BlockScope scope) {
        return beginVisit(arrayQualifiedTypeReference);
    }

    @Override
    public boolean visit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, ClassScope scope) {
        return beginVisit(arrayQualifiedTypeReference);
    }

    @Override
    public boolean visit(ArrayReference arrayReference, BlockScope blockScope) {
        return beginVisit(arrayReference);
    }

    @Override
    public boolean visit(ArrayTypeReference arrayTypeReference, BlockScope blockScope) {
        return beginVisit(arrayTypeReference);
    }

    @Override
    public boolean visit(ArrayTypeReference arrayTypeReference, ClassScope scope) {
        return beginVisit(arrayTypeReference);
    }

    @Override
    public boolean visit(AssertStatement assertStatement, BlockScope blockScope) {
        return beginVisit(assertStatement);
    }

    @Override
    public boolean visit(Assignment assignment, BlockScope blockScope) {
        return beginVisit(assignment);
    }

    @Override
    public boolean visit(BinaryExpression binaryExpression, BlockScope blockScope) {
        return beginVisit(binaryExpression);
    }

    @Override
    public boolean visit(Block block, BlockScope blockScope) {
        return beginVisit(block);
    }

    @Override
    public boolean visit(BreakStatement breakStatement, BlockScope blockScope) {
        return beginVisit(breakStatement);
    }

    @Override
    public boolean visit(CaseStatement caseStatement, BlockScope blockScope) {
        return beginVisit(caseStatement);
    }

    @Override
    public boolean visit(CastExpression castExpression, BlockScope blockScope) {
        return beginVisit(castExpression);
    }

    @Override
    public boolean visit(CharLiteral charLiteral, BlockScope blockScope) {
        return beginVisit(charLiteral);
    }

    @Override
    public boolean visit(ClassLiteralAccess classLiteral, BlockScope blockScope) {
        return beginVisit(classLiteral);
    }

    @Override
    public boolean visit(Clinit clinit, ClassScope scope) {
        return beginVisit(clinit);
    }

    /**
     * Entered first when the walk starts at the unit, so its label prints at depth 1 with a
     * two-space margin and a bar for its children.
     */
    @Override
    public boolean visit(CompilationUnitDeclaration compilationUnitDeclaration, CompilationUnitScope scope) {
        return beginVisit(compilationUnitDeclaration);
    }

    @Override
    public boolean visit(CompoundAssignment compoundAssignment, BlockScope blockScope) {
        return beginVisit(compoundAssignment);
    }

    @Override
    public boolean visit(ConditionalExpression conditionalExpression, BlockScope blockScope) {
        return beginVisit(conditionalExpression);
    }

    @Override
    public boolean visit(ConstructorDeclaration constructorDeclaration, ClassScope scope) {
        return beginVisit(constructorDeclaration);
    }

    @Override
    public boolean visit(ContinueStatement continueStatement, BlockScope blockScope) {
        return beginVisit(continueStatement);
    }

    @Override
    public boolean visit(DoStatement doStatement, BlockScope blockScope) {
        return beginVisit(doStatement);
    }

    @Override
    public boolean visit(DoubleLiteral doubleLiteral, BlockScope blockScope) {
        return beginVisit(doubleLiteral);
    }

    @Override
    public boolean visit(EmptyStatement emptyStatement, BlockScope blockScope) {
        return beginVisit(emptyStatement);
    }

    @Override
    public boolean visit(EqualExpression equalExpression, BlockScope blockScope) {
        return beginVisit(equalExpression);
    }

    @Override
    public boolean visit(ExplicitConstructorCall explicitConstructor, BlockScope scope) {
        return beginVisit(explicitConstructor);
    }

    @Override
    public boolean visit(ExtendedStringLiteral extendedStringLiteral, BlockScope blockScope) {
        // Overload resolution uses the declared parameter type, so this node gets the
        // string-constant detail line only if its type is a subtype of StringLiteral; otherwise
        // the generic beginVisit prints just the label.
        return beginVisit(extendedStringLiteral);
    }

    @Override
    public boolean visit(FalseLiteral falseLiteral, BlockScope blockScope) {
        return beginVisit(falseLiteral);
    }

    @Override
    public boolean visit(FieldDeclaration fieldDeclaration, MethodScope scope) {
        return beginVisit(fieldDeclaration);
    }

    @Override
    public boolean visit(FieldReference fieldReference, BlockScope blockScope) {
        return beginVisit(fieldReference);
    }

    @Override
    public boolean visit(FieldReference fieldReference, ClassScope scope) {
        return beginVisit(fieldReference);
    }

    @Override
    public boolean visit(FloatLiteral floatLiteral, BlockScope blockScope) {
        return beginVisit(floatLiteral);
    }

    @Override
    public boolean visit(ForeachStatement forStatement, BlockScope blockScope) {
        return beginVisit(forStatement);
    }

    @Override
    public boolean visit(ForStatement forStatement, BlockScope blockScope) {
        return beginVisit(forStatement);
    }

    @Override
    public boolean visit(IfStatement ifStatement, BlockScope blockScope) {
        return beginVisit(ifStatement);
    }

    /**
     * Import references print at the level of their parent in the traversal and are closed by the
     * matching compilation-unit-scope endVisit.
     */
    @Override
    public boolean visit(ImportReference importRef, CompilationUnitScope scope) {
        return beginVisit(importRef);
    }

    @Override
    public boolean visit(Initializer initializer, MethodScope scope) {
        return beginVisit(initializer);
    }

    @Override
    public boolean visit(InstanceOfExpression instanceOfExpression, BlockScope scope) {
        return beginVisit(instanceOfExpression);
    }

    @Override
    public boolean visit(IntersectionCastTypeReference intersectionCastTypeReference, BlockScope blockScope) {
        return beginVisit(intersectionCastTypeReference);
    }

    @Override
    public boolean visit(IntersectionCastTypeReference intersectionCastTypeReference, ClassScope scope) {
        return beginVisit(intersectionCastTypeReference);
    }

    /**
     * The declared type here is IntLiteral, so the int-specific beginVisit runs and the constant
     * detail line follows the label.
     */
    @Override
    public boolean visit(IntLiteral intLiteral, BlockScope blockScope) {
        return beginVisit(intLiteral);
    }

    /**
     * Javadoc comments appear in the tree as nodes of their own, with a label and position range
     * like code nodes.
     */
    @Override
    public boolean visit(Javadoc javadoc, BlockScope scope) {
        return beginVisit(javadoc);
    }

    @Override
    public boolean visit(Javadoc javadoc, ClassScope scope) {
        return beginVisit(javadoc);
    }

    @Override
    public boolean visit(JavadocAllocationExpression expression, BlockScope scope) {
        return beginVisit(expression);
    }

    @Override
    public boolean visit(JavadocAllocationExpression expression, ClassScope scope) {
        return beginVisit(expression);
    }

    @Override
    public boolean visit(JavadocArgumentExpression expression, BlockScope scope) {
        return beginVisit(expression);
    }

    @Override
    public boolean visit(JavadocArgumentExpression expression, ClassScope scope) {
        return beginVisit(expression);
    }

    @Override
    public boolean visit(JavadocArrayQualifiedTypeReference typeRef, BlockScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocArrayQualifiedTypeReference typeRef, ClassScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocArraySingleTypeReference typeRef, BlockScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocArraySingleTypeReference typeRef, ClassScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocFieldReference fieldRef, BlockScope scope) {
        return beginVisit(fieldRef);
    }

    @Override
    public boolean visit(JavadocFieldReference fieldRef, ClassScope scope) {
        return beginVisit(fieldRef);
    }

    @Override
    public boolean visit(JavadocImplicitTypeReference implicitTypeReference, BlockScope scope) {
        return beginVisit(implicitTypeReference);
    }

    @Override
    public boolean visit(JavadocImplicitTypeReference implicitTypeReference, ClassScope scope) {
        return beginVisit(implicitTypeReference);
    }

    @Override
    public boolean visit(JavadocMessageSend messageSend, BlockScope scope) {
        return beginVisit(messageSend);
    }

    @Override
    public boolean visit(JavadocMessageSend messageSend, ClassScope scope) {
        return beginVisit(messageSend);
    }

    @Override
    public boolean visit(JavadocQualifiedTypeReference typeRef, BlockScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocQualifiedTypeReference typeRef, ClassScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocReturnStatement statement, BlockScope scope) {
        return beginVisit(statement);
    }

    @Override
    public boolean visit(JavadocReturnStatement statement, ClassScope scope) {
        return beginVisit(statement);
    }

    @Override
    public boolean visit(JavadocSingleNameReference argument, BlockScope scope) {
        return beginVisit(argument);
    }

    @Override
    public boolean visit(JavadocSingleNameReference argument, ClassScope scope) {
        return beginVisit(argument);
    }

    @Override
    public boolean visit(JavadocSingleTypeReference typeRef, BlockScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(JavadocSingleTypeReference typeRef, ClassScope scope) {
        return beginVisit(typeRef);
    }

    @Override
    public boolean visit(LabeledStatement labeledStatement, BlockScope blockScope) {
        return beginVisit(labeledStatement);
    }

    @Override
    public boolean visit(LambdaExpression lambdaExpression, BlockScope blockScope) {
        return beginVisit(lambdaExpression);
    }

    @Override
    public boolean visit(LocalDeclaration localDeclaration, BlockScope blockScope) {
        return beginVisit(localDeclaration);
    }

    @Override
    public boolean visit(LongLiteral longLiteral, BlockScope blockScope) {
        return beginVisit(longLiteral);
    }

    @Override
    public boolean visit(MarkerAnnotation annotation, BlockScope scope) {
        return beginVisit(annotation);
    }

    @Override
    public boolean visit(MarkerAnnotation annotation, ClassScope scope) {
        return beginVisit(annotation);
    }

    @Override
    public boolean visit(MemberValuePair pair, BlockScope scope) {
        return beginVisit(pair);
    }

    @Override
    public boolean visit(MemberValuePair pair, ClassScope scope) {
        return beginVisit(pair);
    }

    @Override
    public boolean visit(MessageSend messageSend, BlockScope blockScope) {
        return beginVisit(messageSend);
    }

    /**
     * Entering a method pushes one level, under which its parameters, annotations and body
     * statements are printed.
     */
    @Override
    public boolean visit(MethodDeclaration methodDeclaration, ClassScope scope) {
        return beginVisit(methodDeclaration);
    }

    @Override
    public boolean visit(NormalAnnotation annotation, BlockScope scope) {
        return beginVisit(annotation);
    }

    @Override
    public boolean visit(NormalAnnotation annotation, ClassScope scope) {
        return beginVisit(annotation);
    }

    @Override
    public boolean visit(NullLiteral nullLiteral, BlockScope blockScope) {
        return beginVisit(nullLiteral);
    }

    @Override
    public boolean visit(OR_OR_Expression or_or_Expression, BlockScope blockScope) {
        return beginVisit(or_or_Expression);
    }

    @Override
    public boolean visit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, BlockScope scope) {
        return beginVisit(parameterizedQualifiedTypeReference);
    }

    @Override
    public boolean visit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, ClassScope scope) {
        return beginVisit(parameterizedQualifiedTypeReference);
    }

    @Override
    public boolean visit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, BlockScope scope) {
        return beginVisit(parameterizedSingleTypeReference);
    }

    @Override
    public boolean visit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, ClassScope scope) {
        return beginVisit(parameterizedSingleTypeReference);
    }

    @Override
    public boolean visit(PostfixExpression postfixExpression, BlockScope blockScope) {
        return beginVisit(postfixExpression);
    }

    @Override
    public boolean visit(PrefixExpression prefixExpression, BlockScope blockScope) {
        return beginVisit(prefixExpression);
    }

    @Override
    public boolean visit(QualifiedAllocationExpression qualifiedAllocationExpression, BlockScope scope) {
        return beginVisit(qualifiedAllocationExpression);
    }

    @Override
    public boolean visit(QualifiedNameReference qualifiedNameReference, BlockScope blockScope) {
        return beginVisit(qualifiedNameReference);
    }

    @Override
    public boolean visit(QualifiedNameReference qualifiedNameReference, ClassScope scope) {
        return beginVisit(qualifiedNameReference);
    }

    @Override
    public boolean visit(QualifiedSuperReference qualifiedSuperReference, BlockScope blockScope) {
        return beginVisit(qualifiedSuperReference);
    }

    @Override
    public boolean visit(QualifiedSuperReference qualifiedSuperReference, ClassScope scope) {
        return beginVisit(qualifiedSuperReference);
    }

    @Override
    public boolean visit(QualifiedThisReference qualifiedThisReference, BlockScope blockScope) {
        return beginVisit(qualifiedThisReference);
    }

    @Override
    public boolean visit(QualifiedThisReference qualifiedThisReference, ClassScope scope) {
        return beginVisit(qualifiedThisReference);
    }

    @Override
    public boolean visit(QualifiedTypeReference qualifiedTypeReference, BlockScope scope) {
        return beginVisit(qualifiedTypeReference);
    }

    @Override
    public boolean visit(QualifiedTypeReference qualifiedTypeReference, ClassScope scope) {
        return beginVisit(qualifiedTypeReference);
    }

    @Override
    public boolean visit(ReferenceExpression referenceExpression, BlockScope blockScope) {
        return beginVisit(referenceExpression);
    }

    @Override
    public boolean visit(ReturnStatement returnStatement, BlockScope scope) {
        return beginVisit(returnStatement);
    }

    @Override
    public boolean visit(SingleMemberAnnotation annotation, BlockScope scope) {
        return beginVisit(annotation);
    }

    @Override
    public boolean visit(SingleMemberAnnotation annotation, ClassScope scope) {
        return beginVisit(annotation);
    }

    /**
     * The block-scope variant picks the name-reference overload, so the label is followed by a
     * token line.
     */
    @Override
    public boolean visit(SingleNameReference singleNameReference, BlockScope blockScope) {
        return beginVisit(singleNameReference);
    }

    /**
     * The class-scope variant also prints the token line, since overload choice depends on the
     * argument type and not on the scope.
     */
    @Override
    public boolean visit(SingleNameReference singleNameReference, ClassScope scope) {
        return beginVisit(singleNameReference);
    }

    @Override
    public boolean visit(SingleTypeReference singleTypeReference, BlockScope blockScope) {
        return beginVisit(singleTypeReference);
    }

    @Override
    public boolean visit(SingleTypeReference singleTypeReference, ClassScope scope) {
        return beginVisit(singleTypeReference);
    }

    /**
     * Picks the string-literal overload, so the label is followed by the quoted constant value.
     */
    @Override
    public boolean visit(StringLiteral stringLiteral, BlockScope blockScope) {
        return beginVisit(stringLiteral);
    }

    /**
     * Overload resolution uses the declared parameter type, so this node gets the quoted constant
     * line only if its type is a subtype of StringLiteral; otherwise the generic overload prints
     * just its label.
     */
    @Override
    public boolean visit(StringLiteralConcatenation literal, BlockScope scope) {
        return beginVisit(literal);
    }

    @Override
    public boolean visit(SuperReference superReference, BlockScope blockScope) {
        return beginVisit(superReference);
    }

    @Override
    public boolean visit(SwitchStatement switchStatement, BlockScope blockScope) {
        return beginVisit(switchStatement);
    }

    @Override
    public boolean visit(SynchronizedStatement synchronizedStatement, BlockScope blockScope) {
        return beginVisit(synchronizedStatement);
    }

    @Override
    public boolean visit(ThisReference thisReference, BlockScope blockScope) {
        return beginVisit(thisReference);
    }

    @Override
    public boolean visit(ThisReference thisReference, ClassScope scope) {
        return beginVisit(thisReference);
    }

    @Override
    public boolean visit(ThrowStatement throwStatement, BlockScope blockScope) {
        return beginVisit(throwStatement);
    }

    @Override
    public boolean visit(TrueLiteral trueLiteral, BlockScope blockScope) {
        return beginVisit(trueLiteral);
    }

    @Override
    public boolean visit(TryStatement tryStatement, BlockScope blockScope) {
        return beginVisit(tryStatement);
    }

    /**
     * The local, member and outermost type declaration variants all print the same kind of label;
     * only the scope argument differs, and it is ignored.
     */
    @Override
    public boolean visit(TypeDeclaration localTypeDeclaration, BlockScope scope) {
        return beginVisit(localTypeDeclaration);
    }

    @Override
    public boolean visit(TypeDeclaration memberTypeDeclaration, ClassScope scope) {
        return beginVisit(memberTypeDeclaration);
    }

    @Override
    public boolean visit(TypeDeclaration typeDeclaration, CompilationUnitScope scope) {
        return beginVisit(typeDeclaration);
    }

    @Override
    public boolean visit(TypeParameter typeParameter, BlockScope scope) {
        return beginVisit(typeParameter);
    }

    @Override
    public boolean visit(TypeParameter typeParameter, ClassScope scope) {
        return beginVisit(typeParameter);
    }

    @Override
    public boolean visit(UnaryExpression unaryExpression, BlockScope blockScope) {
        return beginVisit(unaryExpression);
    }

    @Override
    public boolean visit(UnionTypeReference unionTypeReference, BlockScope blockScope) {
        return beginVisit(unionTypeReference);
    }

    @Override
    public boolean visit(UnionTypeReference unionTypeReference, ClassScope scope) {
        return beginVisit(unionTypeReference);
    }

    @Override
    public boolean visit(WhileStatement whileStatement, BlockScope blockScope) {
        return beginVisit(whileStatement);
    }

    /**
     * Wildcards print a label in both scopes and descend into any bound types they hold.
     */
    @Override
    public boolean visit(Wildcard wildcard, BlockScope scope) {
        return beginVisit(wildcard);
    }

    @Override
    public boolean visit(Wildcard wildcard, ClassScope scope) {
        return beginVisit(wildcard);
    }
}
