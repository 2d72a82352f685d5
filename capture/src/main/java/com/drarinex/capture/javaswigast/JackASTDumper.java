/*
 * Prints an indented tree of a parsed compilation unit to standard output, one line per visited
 * node giving its simple class name and its start and end line and column. Each visit overload
 * forwards to a beginVisit that prints the node's header, opens one level of depth and returns
 * true so the traversal descends into the node's children. Each matching endVisit closes that
 * level again. The indent counter and the barLocations list are the only shared state, and they
 * stay consistent only while every visit is followed by exactly one endVisit for the same node, in
 * nested order. String literals, int literals and simple name references also print one parameter
 * line under their header.
 */
package com.drarinex.capture.javaswigast;

import com.android.jack.eclipse.jdt.internal.compiler.ASTVisitor;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AND_AND_Expression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayQualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AssertStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Assignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Block;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BreakStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CaseStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CastExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CharLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Clinit;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.EqualExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ExtendedStringLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IfStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ImportReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IntLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IntersectionCastTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Javadoc;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocArgumentExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocArrayQualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocArraySingleTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocFieldReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocImplicitTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocMessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocQualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocReturnStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocSingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.JavadocSingleTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LongLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MarkerAnnotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NormalAnnotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NullLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.OR_OR_Expression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ParameterizedQualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ParameterizedSingleTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.PostfixExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedSuperReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleMemberAnnotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.StringLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.StringLiteralConcatenation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SuperReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TryStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeParameter;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.WhileStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Wildcard;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.BlockScope;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ClassScope;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodScope;

import java.util.ArrayList;
import java.util.List;

// Prints the node tree with source positions; only a few node fields are shown.
// Further fields can be added with the following pattern:
// printParameterLine("name= " + object.field);

public class JackASTDumper extends ASTVisitor {

  /**
   * Supplies the line-separator table that every source offset is mapped through. It should be the
   * same unit that is being traversed; otherwise the printed line and column numbers describe
   * positions in some other text.
   */
  CompilationUnitDeclaration cu;
  /**
   * Stack of depths with one entry per node whose visit has run but whose endVisit has not.
   * printSimpleName pushes the newly incremented depth and endVisit pops the last entry before
   * decrementing, so the list always holds 1, 2, ..., indent in order; for example it is [1, 2, 3]
   * while a third-level node is open.
   */
  List<Integer> barLocations;
  /**
   * Depth of the innermost open node, 0 before anything is visited. Each header is printed after
   * the increment, so the root sits at depth 1 and its prefix is a single blank two-character
   * cell.
   */
  int indent = 0;

  /**
   * Starts with an empty bar stack and depth 0. Nothing else resets these fields, so an instance
   * reused after a traversal that stopped part way would carry on from the leftover depth and
   * bars.
   */
  JackASTDumper(CompilationUnitDeclaration cu) {
    this.cu = cu;
    this.barLocations = new ArrayList<>();
  }

  /**
   * Turns a character offset into an array whose first two entries are printed as line and column.
   * It passes the separator offsets recorded in the unit's compilation result to
   * InternalASTHelper, so both ends of every node are mapped against the same table.
   */
  int[] getLineColumn(int pos) {
    return InternalASTHelper.getLineColumn(cu.compilationResult().getLineSeparatorPositions(), pos);
  }

  void endVisit() {
    // remove(int) is the overload chosen for an int argument, so this drops the last pushed depth
    // by index rather than searching for a matching value. If no node is open the list is empty,
    // size() - 1 is -1, and the call throws IndexOutOfBoundsException; every call must therefore
    // pair with an earlier printSimpleName.
    barLocations.remove(barLocations.size() - 1);
    // Decrementing only after the pop keeps barLocations equal to 1..indent, which is the
    // invariant printIndent relies on to draw the right bars.
    indent--;
  }

  /**
   * Emits one two-character cell for each level from 0 up to indent - 1: a bar for levels held in
   * barLocations and spaces otherwise. Because the list holds 1..indent, level 0 is always blank
   * and every other level gets a bar, so at indent 3 the prefix is "  | | ".
   */
  void printIndent() {
    for (int i = 0; i < indent; i++) {
      // contains(Object) is the overload used here, so i is boxed and compared by value. This
      // differs from the remove(int) call in endVisit, which works by index.
      if (barLocations.contains(i)) {
        System.out.print("| ");
      } else {
        // Two spaces keep this cell the same width as "| ", so the columns of deeper levels still
        // line up under their ancestors.
        System.out.print("  ");
      }
    }
  }

  /**
   * Every output line, header and parameter alike, goes through here. Each one therefore gets the
   * prefix computed from the depth at the moment it is printed.
   */
  void printLine(String s) {
    printIndent();
    System.out.println(s);
  }

  /**
   * Called after printSimpleName, when indent already counts the node itself. The five extra
   * spaces therefore follow the same prefix the header used, placing the text under that header
   * and not at the column where a child's "+-" would start.
   */
  void printParameterLine(String s) {
    printLine("     " + s);
  }

  void printSimpleName(ASTNode astNode) {
    String extraText = "";

    // syntax-error flag of the node
    if ((astNode.bits & ASTNode.HasSyntaxErrors) != 0) {
      // Reached only when the node's bits word has the syntax-error flag set. The leading space is
      // kept so that the wrapped note reads "( syntax error )".
      extraText += " syntax error";
    }

    // Only a non-empty note gets parentheses, so an unflagged node's line ends right after the
    // closing position parenthesis. A flagged node prints, for example, ...-4,9)( syntax error ).
    if (!extraText.isEmpty()) {
      extraText = "(" + extraText + " )";
    }

    // The depth is raised before printing so that the header's prefix has one cell for the blank
    // level 0 plus one for each open ancestor.
    indent++;
    // sourceStart and sourceEnd are character offsets into the unit's text. Both are converted
    // through the same table, so a node that spans several lines shows a different line number at
    // each end.
    int[] startLoc = getLineColumn(astNode.sourceStart);
    int[] endLoc = getLineColumn(astNode.sourceEnd);
    // At the root, indent is 1, so the prefix is two spaces. A unit whose lookups yield 1,1 and
    // 20,2 therefore prints "  +- @CompilationUnitDeclaration(1,1-20,2)". getSimpleName drops the
    // package part of the class name.
    printLine("+- @" + astNode.getClass().getSimpleName() + "(" + startLoc[0] + "," + startLoc[1] + "-" + endLoc[0] + "," + endLoc[1] + ")" + extraText);
    // Once this depth is pushed, every descendant line draws a bar in this node's column until the
    // matching endVisit pops it.
    barLocations.add(indent);
  }

  /**
   * Generic opener used by every visit overload whose node has no more specific beginVisit. Java
   * picks the overload from the argument's declared type at compile time, so a visit whose
   * parameter is declared as a StringLiteral, IntLiteral or SingleNameReference, or a subtype of
   * one, reaches the matching variant below. Returning true asks the traversal to descend into the
   * node's children.
   */
  boolean beginVisit(ASTNode astNode) {
    printSimpleName(astNode);
    return true;
  }

  /**
   * Prints stringValue between quotes with no escaping. A value that contains a quote shows it
   * raw, and a line break in the value starts an output line that has no indent prefix.
   */
  boolean beginVisit(StringLiteral strLit) {
    printSimpleName(strLit);
    printParameterLine("constant= \"" + strLit.constant.stringValue()  + "\"");
    return true;
  }

  /**
   * intValue gives the value of the constant and not its source text, so a literal written as 0x10
   * prints constant= 16.
   */
  boolean beginVisit(IntLiteral intLit) {
    printSimpleName(intLit);
    printParameterLine("constant= " + intLit.constant.intValue());
    return true;
  }

  /**
   * token holds the identifier's characters, and String.valueOf(char[]) turns them into a string;
   * a reference to count prints token= count.
   */
  boolean beginVisit(SingleNameReference nameRef) {
    printSimpleName(nameRef);
    printParameterLine("token= " + String.valueOf(nameRef.token));
    return true;
  }

  /**
   * Each endVisit overload below ignores its node and scope and only closes one level. Every visit
   * overload that opens a level needs a partner here with the same parameter types. These fields
   * are declared in this class, so no inherited endVisit can pop them; a missing partner would
   * leave its level open and skew every line printed after it.
   */
  public void endVisit(AllocationExpression allocationExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(AND_AND_Expression and_and_Expression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(AnnotationMethodDeclaration annotationTypeDeclaration, ClassScope classScope) {
    endVisit();
  }

  /**
   * Arguments can be reached under either a block scope or a class scope. Both overloads must
   * close a level, because both matching visit overloads open one.
   */
  public void endVisit(Argument argument, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Argument argument, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ArrayAllocationExpression arrayAllocationExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ArrayInitializer arrayInitializer, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ArrayInitializer arrayInitializer, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ArrayReference arrayReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ArrayTypeReference arrayTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ArrayTypeReference arrayTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(AssertStatement assertStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Assignment assignment, BlockScope scope) {
    endVisit();
  }

  public void endVisit(BinaryExpression binaryExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Block block, BlockScope scope) {
    endVisit();
  }

  public void endVisit(BreakStatement breakStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(CaseStatement caseStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(CastExpression castExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(CharLiteral charLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ClassLiteralAccess classLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Clinit clinit, ClassScope scope) {
    endVisit();
  }

  /**
   * Closing the root brings indent back to 0 and empties barLocations, so a traversal that runs to
   * completion leaves the dumper in its starting state.
   */
  public void endVisit(CompilationUnitDeclaration compilationUnitDeclaration, CompilationUnitScope scope) {
    endVisit();
  }

  public void endVisit(CompoundAssignment compoundAssignment, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ConditionalExpression conditionalExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ConstructorDeclaration constructorDeclaration, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ContinueStatement continueStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(DoStatement doStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(DoubleLiteral doubleLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(EmptyStatement emptyStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(EqualExpression equalExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ExplicitConstructorCall explicitConstructor, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ExtendedStringLiteral extendedStringLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(FalseLiteral falseLiteral, BlockScope scope) {
    endVisit();
  }

  /**
   * Field declarations arrive with a MethodScope rather than a ClassScope. This is the overload
   * that pairs with visit(FieldDeclaration, MethodScope) below.
   */
  public void endVisit(FieldDeclaration fieldDeclaration, MethodScope scope) {
    endVisit();
  }

  public void endVisit(FieldReference fieldReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(FieldReference fieldReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(FloatLiteral floatLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ForeachStatement forStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ForStatement forStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(IfStatement ifStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ImportReference importRef, CompilationUnitScope scope) {
    endVisit();
  }

  public void endVisit(Initializer initializer, MethodScope scope) {
    endVisit();
  }

  public void endVisit(InstanceOfExpression instanceOfExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(IntersectionCastTypeReference intersectionCastTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(IntersectionCastTypeReference intersectionCastTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(IntLiteral intLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Javadoc javadoc, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Javadoc javadoc, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocAllocationExpression expression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocAllocationExpression expression, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArgumentExpression expression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArgumentExpression expression, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArrayQualifiedTypeReference typeRef, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArrayQualifiedTypeReference typeRef, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArraySingleTypeReference typeRef, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocArraySingleTypeReference typeRef, ClassScope scope) {
    endVisit();
  }

  /**
   * Javadoc reference nodes close their level here just like code nodes, so doc comments that are
   * traversed add nested lines to the tree.
   */
  public void endVisit(JavadocFieldReference fieldRef, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocFieldReference fieldRef, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocImplicitTypeReference implicitTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocImplicitTypeReference implicitTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocMessageSend messageSend, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocMessageSend messageSend, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocQualifiedTypeReference typeRef, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocQualifiedTypeReference typeRef, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocReturnStatement statement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocReturnStatement statement, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocSingleNameReference argument, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocSingleNameReference argument, ClassScope scope) {
    endVisit();
  }

  public void endVisit(JavadocSingleTypeReference typeRef, BlockScope scope) {
    endVisit();
  }

  public void endVisit(JavadocSingleTypeReference typeRef, ClassScope scope) {
    endVisit();
  }

  public void endVisit(LabeledStatement labeledStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(LambdaExpression lambdaExpression, BlockScope blockScope) {
    endVisit();
  }

  public void endVisit(LocalDeclaration localDeclaration, BlockScope scope) {
    endVisit();
  }

  public void endVisit(LongLiteral longLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(MarkerAnnotation annotation, BlockScope scope) {
    endVisit();
  }

  public void endVisit(MarkerAnnotation annotation, ClassScope scope) {
    endVisit();
  }

  public void endVisit(MemberValuePair pair, BlockScope scope) {
    endVisit();
  }

  public void endVisit(MemberValuePair pair, ClassScope scope) {
    endVisit();
  }

  public void endVisit(MessageSend messageSend, BlockScope scope) {
    endVisit();
  }

  public void endVisit(MethodDeclaration methodDeclaration, ClassScope scope) {
    endVisit();
  }

  public void endVisit(NormalAnnotation annotation, BlockScope scope) {
    endVisit();
  }

  public void endVisit(NormalAnnotation annotation, ClassScope scope) {
    endVisit();
  }

  public void endVisit(NullLiteral nullLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(OR_OR_Expression or_or_Expression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(PostfixExpression postfixExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(PrefixExpression prefixExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedAllocationExpression qualifiedAllocationExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedNameReference qualifiedNameReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedNameReference qualifiedNameReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedSuperReference qualifiedSuperReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedSuperReference qualifiedSuperReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedThisReference qualifiedThisReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedThisReference qualifiedThisReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedTypeReference qualifiedTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(QualifiedTypeReference qualifiedTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ReferenceExpression referenceExpression, BlockScope blockScope) {
    endVisit();
  }

  public void endVisit(ReturnStatement returnStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SingleMemberAnnotation annotation, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SingleMemberAnnotation annotation, ClassScope scope) {
    endVisit();
  }

  /**
   * Closes the level opened by either SingleNameReference visit. The token line printed on entry
   * adds no depth, so nothing extra needs undoing here.
   */
  public void endVisit(SingleNameReference singleNameReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SingleNameReference singleNameReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(SingleTypeReference singleTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SingleTypeReference singleTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(StringLiteral stringLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(StringLiteralConcatenation literal, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SuperReference superReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SwitchStatement switchStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(SynchronizedStatement synchronizedStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ThisReference thisReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(ThisReference thisReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(ThrowStatement throwStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(TrueLiteral trueLiteral, BlockScope scope) {
    endVisit();
  }

  public void endVisit(TryStatement tryStatement, BlockScope scope) {
    endVisit();
  }

  /**
   * Three TypeDeclaration closers, distinguished only by scope type, cover local, member and
   * top-level types. Each one pops exactly one level, matching the three visit overloads further
   * down.
   */
  public void endVisit(TypeDeclaration localTypeDeclaration, BlockScope scope) {
    endVisit();
  }

  public void endVisit(TypeDeclaration memberTypeDeclaration, ClassScope scope) {
    endVisit();
  }

  public void endVisit(TypeDeclaration typeDeclaration, CompilationUnitScope scope) {
    endVisit();
  }

  public void endVisit(TypeParameter typeParameter, BlockScope scope) {
    endVisit();
  }

  public void endVisit(TypeParameter typeParameter, ClassScope scope) {
    endVisit();
  }

  public void endVisit(UnaryExpression unaryExpression, BlockScope scope) {
    endVisit();
  }

  public void endVisit(UnionTypeReference unionTypeReference, BlockScope scope) {
    endVisit();
  }

  public void endVisit(UnionTypeReference unionTypeReference, ClassScope scope) {
    endVisit();
  }

  public void endVisit(WhileStatement whileStatement, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Wildcard wildcard, BlockScope scope) {
    endVisit();
  }

  public void endVisit(Wildcard wildcard, ClassScope scope) {
    endVisit();
  }

  /**
   * Each visit overload below forwards to beginVisit and returns its result, which is always true,
   * so the traversal enters every child. The scope argument is never read, so a node type prints
   * the same way whichever scope it is reached from.
   */
  public boolean visit(AllocationExpression allocationExpression, BlockScope scope) {
    return beginVisit(allocationExpression);
  }

  public boolean visit(AND_AND_Expression and_and_Expression, BlockScope scope) {
    return beginVisit(and_and_Expression);
  }

  public boolean visit(AnnotationMethodDeclaration annotationTypeDeclaration, ClassScope classScope) {
    return beginVisit(annotationTypeDeclaration);
  }

  public boolean visit(Argument argument, BlockScope scope) {
    return beginVisit(argument);
  }

  public boolean visit(Argument argument, ClassScope scope) {
    return beginVisit(argument);
  }

  public boolean visit(ArrayAllocationExpression arrayAllocationExpression, BlockScope scope) {
    return beginVisit(arrayAllocationExpression);
  }

  public boolean visit(ArrayInitializer arrayInitializer, BlockScope scope) {
    return beginVisit(arrayInitializer);
  }

  public boolean visit(ArrayInitializer arrayInitializer, ClassScope scope) {
    return beginVisit(arrayInitializer);
  }

  public boolean visit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, BlockScope scope) {
    return beginVisit(arrayQualifiedTypeReference);
  }

  public boolean visit(ArrayQualifiedTypeReference arrayQualifiedTypeReference, ClassScope scope) {
    return beginVisit(arrayQualifiedTypeReference);
  }

  public boolean visit(ArrayReference arrayReference, BlockScope scope) {
    return beginVisit(arrayReference);
  }

  public boolean visit(ArrayTypeReference arrayTypeReference, BlockScope scope) {
    return beginVisit(arrayTypeReference);
  }

  public boolean visit(ArrayTypeReference arrayTypeReference, ClassScope scope) {
    return beginVisit(arrayTypeReference);
  }

  public boolean visit(AssertStatement assertStatement, BlockScope scope) {
    return beginVisit(assertStatement);
  }

  public boolean visit(Assignment assignment, BlockScope scope) {
    return beginVisit(assignment);
  }

  public boolean visit(BinaryExpression binaryExpression, BlockScope scope) {
    return beginVisit(binaryExpression);
  }

  public boolean visit(Block block, BlockScope scope) {
    return beginVisit(block);
  }

  public boolean visit(BreakStatement breakStatement, BlockScope scope) {
    return beginVisit(breakStatement);
  }

  public boolean visit(CaseStatement caseStatement, BlockScope scope) {
    return beginVisit(caseStatement);
  }

  public boolean visit(CastExpression castExpression, BlockScope scope) {
    return beginVisit(castExpression);
  }

  public boolean visit(CharLiteral charLiteral, BlockScope scope) {
    return beginVisit(charLiteral);
  }

  public boolean visit(ClassLiteralAccess classLiteral, BlockScope scope) {
    return beginVisit(classLiteral);
  }

  public boolean visit(Clinit clinit, ClassScope scope) {
    return beginVisit(clinit);
  }

  /**
   * The root's header is the first line printed. Its prefix is only the blank cell for level 0.
   */
  public boolean visit(CompilationUnitDeclaration compilationUnitDeclaration, CompilationUnitScope scope) {
    return beginVisit(compilationUnitDeclaration);
  }

  public boolean visit(CompoundAssignment compoundAssignment, BlockScope scope) {
    return beginVisit(compoundAssignment);
  }

  public boolean visit(ConditionalExpression conditionalExpression, BlockScope scope) {
    return beginVisit(conditionalExpression);
  }

  public boolean visit(ConstructorDeclaration constructorDeclaration, ClassScope scope) {
    return beginVisit(constructorDeclaration);
  }

  public boolean visit(ContinueStatement continueStatement, BlockScope scope) {
    return beginVisit(continueStatement);
  }

  public boolean visit(DoStatement doStatement, BlockScope scope) {
    return beginVisit(doStatement);
  }

  public boolean visit(DoubleLiteral doubleLiteral, BlockScope scope) {
    return beginVisit(doubleLiteral);
  }

  public boolean visit(EmptyStatement emptyStatement, BlockScope scope) {
    return beginVisit(emptyStatement);
  }

  public boolean visit(EqualExpression equalExpression, BlockScope scope) {
    return beginVisit(equalExpression);
  }

  public boolean visit(ExplicitConstructorCall explicitConstructor, BlockScope scope) {
    return beginVisit(explicitConstructor);
  }

  public boolean visit(ExtendedStringLiteral extendedStringLiteral, BlockScope scope) {
    return beginVisit(extendedStringLiteral);
  }

  public boolean visit(FalseLiteral falseLiteral, BlockScope scope) {
    return beginVisit(falseLiteral);
  }

  public boolean visit(FieldDeclaration fieldDeclaration, MethodScope scope) {
    return beginVisit(fieldDeclaration);
  }

  public boolean visit(FieldReference fieldReference, BlockScope scope) {
    return beginVisit(fieldReference);
  }

  public boolean visit(FieldReference fieldReference, ClassScope scope) {
    return beginVisit(fieldReference);
  }

  public boolean visit(FloatLiteral floatLiteral, BlockScope scope) {
    return beginVisit(floatLiteral);
  }

  public boolean visit(ForeachStatement forStatement, BlockScope scope) {
    return beginVisit(forStatement);
  }

  public boolean visit(ForStatement forStatement, BlockScope scope) {
    return beginVisit(forStatement);
  }

  public boolean visit(IfStatement ifStatement, BlockScope scope) {
    return beginVisit(ifStatement);
  }

  public boolean visit(ImportReference importRef, CompilationUnitScope scope) {
    return beginVisit(importRef);
  }

  public boolean visit(Initializer initializer, MethodScope scope) {
    return beginVisit(initializer);
  }

  public boolean visit(InstanceOfExpression instanceOfExpression, BlockScope scope) {
    return beginVisit(instanceOfExpression);
  }

  public boolean visit(IntersectionCastTypeReference intersectionCastTypeReference, BlockScope scope) {
    return beginVisit(intersectionCastTypeReference);
  }

  public boolean visit(IntersectionCastTypeReference intersectionCastTypeReference, ClassScope scope) {
    return beginVisit(intersectionCastTypeReference);
  }

  /**
   * Resolves to beginVisit(IntLiteral) because of the parameter's declared type, so integer
   * literals get a constant= line under their header; the source text 42 prints constant= 42.
   */
  public boolean visit(IntLiteral intLiteral, BlockScope scope) {
    return beginVisit(intLiteral);
  }

  /**
   * Doc comments go through the generic opener, so they print only their class name and span, with
   * their own reference nodes nested beneath them when those are visited.
   */
  public boolean visit(Javadoc javadoc, BlockScope scope) {
    return beginVisit(javadoc);
  }

  public boolean visit(Javadoc javadoc, ClassScope scope) {
    return beginVisit(javadoc);
  }

  public boolean visit(JavadocAllocationExpression expression, BlockScope scope) {
    return beginVisit(expression);
  }

  public boolean visit(JavadocAllocationExpression expression, ClassScope scope) {
    return beginVisit(expression);
  }

  public boolean visit(JavadocArgumentExpression expression, BlockScope scope) {
    return beginVisit(expression);
  }

  public boolean visit(JavadocArgumentExpression expression, ClassScope scope) {
    return beginVisit(expression);
  }

  public boolean visit(JavadocArrayQualifiedTypeReference typeRef, BlockScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocArrayQualifiedTypeReference typeRef, ClassScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocArraySingleTypeReference typeRef, BlockScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocArraySingleTypeReference typeRef, ClassScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocFieldReference fieldRef, BlockScope scope) {
    return beginVisit(fieldRef);
  }

  public boolean visit(JavadocFieldReference fieldRef, ClassScope scope) {
    return beginVisit(fieldRef);
  }

  public boolean visit(JavadocImplicitTypeReference implicitTypeReference, BlockScope scope) {
    return beginVisit(implicitTypeReference);
  }

  public boolean visit(JavadocImplicitTypeReference implicitTypeReference, ClassScope scope) {
    return beginVisit(implicitTypeReference);
  }

  public boolean visit(JavadocMessageSend messageSend, BlockScope scope) {
    return beginVisit(messageSend);
  }

  public boolean visit(JavadocMessageSend messageSend, ClassScope scope) {
    return beginVisit(messageSend);
  }

  public boolean visit(JavadocQualifiedTypeReference typeRef, BlockScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocQualifiedTypeReference typeRef, ClassScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocReturnStatement statement, BlockScope scope) {
    return beginVisit(statement);
  }

  public boolean visit(JavadocReturnStatement statement, ClassScope scope) {
    return beginVisit(statement);
  }

  public boolean visit(JavadocSingleNameReference argument, BlockScope scope) {
    return beginVisit(argument);
  }

  public boolean visit(JavadocSingleNameReference argument, ClassScope scope) {
    return beginVisit(argument);
  }

  public boolean visit(JavadocSingleTypeReference typeRef, BlockScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(JavadocSingleTypeReference typeRef, ClassScope scope) {
    return beginVisit(typeRef);
  }

  public boolean visit(LabeledStatement labeledStatement, BlockScope scope) {
    return beginVisit(labeledStatement);
  }

  public boolean visit(LambdaExpression lambdaExpression, BlockScope blockScope) {
    return beginVisit(lambdaExpression);
  }

  public boolean visit(LocalDeclaration localDeclaration, BlockScope scope) {
    return beginVisit(localDeclaration);
  }

  public boolean visit(LongLiteral longLiteral, BlockScope scope) {
    return beginVisit(longLiteral);
  }

  public boolean visit(MarkerAnnotation annotation, BlockScope scope) {
    return beginVisit(annotation);
  }

  public boolean visit(MarkerAnnotation annotation, ClassScope scope) {
    return beginVisit(annotation);
  }

  public boolean visit(MemberValuePair pair, BlockScope scope) {
    return beginVisit(pair);
  }

  public boolean visit(MemberValuePair pair, ClassScope scope) {
    return beginVisit(pair);
  }

  /**
   * Method calls print only their class name and span. The called name is not shown, unlike simple
   * name references, which print a token= line.
   */
  public boolean visit(MessageSend messageSend, BlockScope scope) {
    return beginVisit(messageSend);
  }

  public boolean visit(MethodDeclaration methodDeclaration, ClassScope scope) {
    return beginVisit(methodDeclaration);
  }

  public boolean visit(NormalAnnotation annotation, BlockScope scope) {
    return beginVisit(annotation);
  }

  public boolean visit(NormalAnnotation annotation, ClassScope scope) {
    return beginVisit(annotation);
  }

  public boolean visit(NullLiteral nullLiteral, BlockScope scope) {
    return beginVisit(nullLiteral);
  }

  public boolean visit(OR_OR_Expression or_or_Expression, BlockScope scope) {
    return beginVisit(or_or_Expression);
  }

  public boolean visit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, BlockScope scope) {
    return beginVisit(parameterizedQualifiedTypeReference);
  }

  public boolean visit(ParameterizedQualifiedTypeReference parameterizedQualifiedTypeReference, ClassScope scope) {
    return beginVisit(parameterizedQualifiedTypeReference);
  }

  public boolean visit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, BlockScope scope) {
    return beginVisit(parameterizedSingleTypeReference);
  }

  public boolean visit(ParameterizedSingleTypeReference parameterizedSingleTypeReference, ClassScope scope) {
    return beginVisit(parameterizedSingleTypeReference);
  }

  public boolean visit(PostfixExpression postfixExpression, BlockScope scope) {
    return beginVisit(postfixExpression);
  }

  public boolean visit(PrefixExpression prefixExpression, BlockScope scope) {
    return beginVisit(prefixExpression);
  }

  public boolean visit(QualifiedAllocationExpression qualifiedAllocationExpression, BlockScope scope) {
    return beginVisit(qualifiedAllocationExpression);
  }

  public boolean visit(QualifiedNameReference qualifiedNameReference, BlockScope scope) {
    return beginVisit(qualifiedNameReference);
  }

  public boolean visit(QualifiedNameReference qualifiedNameReference, ClassScope scope) {
    return beginVisit(qualifiedNameReference);
  }

  public boolean visit(QualifiedSuperReference qualifiedSuperReference, BlockScope scope) {
    return beginVisit(qualifiedSuperReference);
  }

  public boolean visit(QualifiedSuperReference qualifiedSuperReference, ClassScope scope) {
    return beginVisit(qualifiedSuperReference);
  }

  public boolean visit(QualifiedThisReference qualifiedThisReference, BlockScope scope) {
    return beginVisit(qualifiedThisReference);
  }

  public boolean visit(QualifiedThisReference qualifiedThisReference, ClassScope scope) {
    return beginVisit(qualifiedThisReference);
  }

  public boolean visit(QualifiedTypeReference qualifiedTypeReference, BlockScope scope) {
    return beginVisit(qualifiedTypeReference);
  }

  public boolean visit(QualifiedTypeReference qualifiedTypeReference, ClassScope scope) {
    return beginVisit(qualifiedTypeReference);
  }

  public boolean visit(ReferenceExpression referenceExpression, BlockScope blockScope) {
    return beginVisit(referenceExpression);
  }

  public boolean visit(ReturnStatement returnStatement, BlockScope scope) {
    return beginVisit(returnStatement);
  }

  public boolean visit(SingleMemberAnnotation annotation, BlockScope scope) {
    return beginVisit(annotation);
  }

  public boolean visit(SingleMemberAnnotation annotation, ClassScope scope) {
    return beginVisit(annotation);
  }

  /**
   * Both SingleNameReference overloads select beginVisit(SingleNameReference) and print a token=
   * line. QualifiedNameReference, above, uses the generic opener and prints no name at all.
   */
  public boolean visit(SingleNameReference singleNameReference, BlockScope scope) {
    return beginVisit(singleNameReference);
  }

  public boolean visit(SingleNameReference singleNameReference, ClassScope scope) {
    return beginVisit(singleNameReference);
  }

  public boolean visit(SingleTypeReference singleTypeReference, BlockScope scope) {
    return beginVisit(singleTypeReference);
  }

  public boolean visit(SingleTypeReference singleTypeReference, ClassScope scope) {
    return beginVisit(singleTypeReference);
  }

  /**
   * Selects beginVisit(StringLiteral) for the constant= line. The ExtendedStringLiteral and
   * StringLiteralConcatenation overloads pass their own declared types, so which beginVisit they
   * reach depends on those classes' supertypes.
   */
  public boolean visit(StringLiteral stringLiteral, BlockScope scope) {
    return beginVisit(stringLiteral);
  }

  public boolean visit(StringLiteralConcatenation literal, BlockScope scope) {
    return beginVisit(literal);
  }

  public boolean visit(SuperReference superReference, BlockScope scope) {
    return beginVisit(superReference);
  }

  public boolean visit(SwitchStatement switchStatement, BlockScope scope) {
    return beginVisit(switchStatement);
  }

  public boolean visit(SynchronizedStatement synchronizedStatement, BlockScope scope) {
    return beginVisit(synchronizedStatement);
  }

  public boolean visit(ThisReference thisReference, BlockScope scope) {
    return beginVisit(thisReference);
  }

  public boolean visit(ThisReference thisReference, ClassScope scope) {
    return beginVisit(thisReference);
  }

  public boolean visit(ThrowStatement throwStatement, BlockScope scope) {
    return beginVisit(throwStatement);
  }

  public boolean visit(TrueLiteral trueLiteral, BlockScope scope) {
    return beginVisit(trueLiteral);
  }

  public boolean visit(TryStatement tryStatement, BlockScope scope) {
    return beginVisit(tryStatement);
  }

  /**
   * Local, member and top-level type declarations all print the same kind of header. The scope
   * type that separates them is dropped, so only the printed depth and the surrounding nodes show
   * which kind a type is.
   */
  public boolean visit(TypeDeclaration localTypeDeclaration, BlockScope scope) {
    return beginVisit(localTypeDeclaration);
  }

  public boolean visit(TypeDeclaration memberTypeDeclaration, ClassScope scope) {
    return beginVisit(memberTypeDeclaration);
  }

  public boolean visit(TypeDeclaration typeDeclaration, CompilationUnitScope scope) {
    return beginVisit(typeDeclaration);
  }

  public boolean visit(TypeParameter typeParameter, BlockScope scope) {
    return beginVisit(typeParameter);
  }

  public boolean visit(TypeParameter typeParameter, ClassScope scope) {
    return beginVisit(typeParameter);
  }

  public boolean visit(UnaryExpression unaryExpression, BlockScope scope) {
    return beginVisit(unaryExpression);
  }

  public boolean visit(UnionTypeReference unionTypeReference, BlockScope scope) {
    return beginVisit(unionTypeReference);
  }

  public boolean visit(UnionTypeReference unionTypeReference, ClassScope scope) {
    return beginVisit(unionTypeReference);
  }

  public boolean visit(WhileStatement whileStatement, BlockScope scope) {
    return beginVisit(whileStatement);
  }

  public boolean visit(Wildcard wildcard, BlockScope scope) {
    return beginVisit(wildcard);
  }

  /**
   * Supporting another node type means adding both a visit that calls beginVisit and an endVisit
   * that calls endVisit(). With only the visit added, that node's level would stay open for the
   * rest of the run, and every later line would be drawn one cell too deep.
   */
  public boolean visit(Wildcard wildcard, ClassScope scope) {
    return beginVisit(wildcard);
  }
}
