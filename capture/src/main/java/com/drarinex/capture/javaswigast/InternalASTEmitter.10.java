package com.drarinex.capture.javaswigast;

import FrontierAPISwig.BoxKind;
import FrontierAPISwig.Condition;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_throw;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.FD_array;
import FrontierAPISwig.FD_iterable;
import FrontierAPISwig.ForeachData;
import FrontierAPISwig.Handler;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.JvmBoxData;
import FrontierAPISwig.LabelScope;
import FrontierAPISwig.S_assert;
import FrontierAPISwig.S_break;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_continue;
import FrontierAPISwig.S_doWhile;
import FrontierAPISwig.S_enhancedFor;
import FrontierAPISwig.S_label;
import FrontierAPISwig.S_labeledBreak;
import FrontierAPISwig.S_labeledContinue;
import FrontierAPISwig.S_synchronized;
import FrontierAPISwig.S_try;
import FrontierAPISwig.S_while;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_type_t;
import java.util.ArrayList;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.AssertStatement;
import org.eclipse.jdt.internal.compiler.ast.Block;
import org.eclipse.jdt.internal.compiler.ast.BreakStatement;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import org.eclipse.jdt.internal.compiler.ast.DoStatement;
import org.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import org.eclipse.jdt.internal.compiler.ast.ForStatement;
import org.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import org.eclipse.jdt.internal.compiler.ast.IfStatement;
import org.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import org.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import org.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import org.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import org.eclipse.jdt.internal.compiler.ast.TryStatement;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import org.eclipse.jdt.internal.compiler.ast.WhileStatement;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ParameterizedTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;

public class InternalASTEmitter {

  /** If symbol resolution fails, omit the specific problematic item if possible, rather than rejecting the whole translation unit. */
  boolean handleMissingTypes;

  CompilationUnitDeclaration cu;
  TypeGen typeGen;
  InputFile srcFile;
  MethodInfo currentMethod;

  /**
   * Wraps every statement translation. A RuntimeException from a nested statement is rethrown once
   * as a SourceLocationRuntimeException carrying this file and the statement's line and column.
   * Exceptions that already carry a location pass through unchanged, so the innermost statement's
   * position is the one reported.
   */
  private Statement xlateStatement(
      org.eclipse.jdt.internal.compiler.ast.Statement statement) {
    Statement result = null;

    try
    {
      result = xlateStatementInternal(statement);
    }
    catch(SourceLocationRuntimeException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      EmitSourceRegion sourceRegion = xlateLocation(statement);
      // If the location is unknown, no convenient improved exception can be
      // created, so instead rethrow the existing exception.
      if (sourceRegion.isUnknown())
      {
        throw e;
      }
      throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(),
          sourceRegion.getLine(), sourceRegion.getColumn());
    }
    
    return result;
  }
  
  /**
   * Dispatch order matters where node classes overlap. Any statement that is also an expression
   * node becomes an expression statement before the loop and control-flow checks are reached.
   * Unknown kinds yield a warning statement instead of failing.
   */
  private Statement xlateStatementInternal(
      org.eclipse.jdt.internal.compiler.ast.Statement statement) {
    Statement result = null;

    if (statement instanceof EmptyStatement) {
      result = xlateEmptyStatement((EmptyStatement) statement);
    } else if (statement instanceof LocalDeclaration) {
      result = xlateLocalVariableDeclaration((LocalDeclaration) statement);
    } else if (statement instanceof ReturnStatement) {
      result = xlateReturnStatement((ReturnStatement) statement);
    } else if (statement instanceof org.eclipse.jdt.internal.compiler.ast.Expression) {
      Expression expr = xlateExpression(((org.eclipse.jdt.internal.compiler.ast.Expression) statement));
      result = createStatementExpression(expr);
    } else if (statement instanceof IfStatement) {
      result = xlateIfStatement((IfStatement) statement);
    } else if (statement instanceof Block) {
      result = xlateBlock((Block) statement);
    } else if (statement instanceof WhileStatement) {
      result = xlateWhileStatement((WhileStatement) statement);
    } else if (statement instanceof ForStatement) {
      result = xlateForStatement((ForStatement) statement);
    } else if (statement instanceof ForeachStatement) {
      result = xlateForeachStatement((ForeachStatement) statement);
    } else if (statement instanceof DoStatement) {
      result = xlateDoStatement((DoStatement) statement);
    } else if (statement instanceof LabeledStatement) {
      result = xlateLabeledStatement((LabeledStatement) statement);
    } else if (statement instanceof BreakStatement) {
      result = xlateBreakStatement((BreakStatement) statement);
    } else if (statement instanceof ContinueStatement) {
      result = xlateContinueStatement((ContinueStatement) statement);
    } else if (statement instanceof SwitchStatement) {
      result = xlateSwitchStatement((SwitchStatement) statement);
    } else if (statement instanceof TryStatement) {
      result = xlateTryStatement((TryStatement) statement);
    } else if (statement instanceof ThrowStatement) {
      result = xlateThrowStatement((ThrowStatement) statement);
    } else if (statement instanceof AssertStatement) {
      result = xlateAssertStatement((AssertStatement) statement);
    } else if (statement instanceof SynchronizedStatement) {
      result = xlateSynchronizedStatement((SynchronizedStatement) statement);
    } else {
      result = warnUnimplementedStatement(statement);
    }

    return result;
  }
  
  private Expression xlateLambdaExpression(LambdaExpression lambdaExpr) {
    // An unresolved lambda becomes an unimplemented expression only when handleMissingTypes is
    // set. Otherwise it goes on to LambdaCreator.
    if (handleMissingTypes && lambdaExpr.resolvedType == null) {
      return createUnimplementedExpression(lambdaExpr);
    }
    
    LambdaCreator lambdaCreator = new LambdaCreator(lambdaExpr);
    return lambdaCreator.createConstructorInvocation();
  }
  
  private Statement xlateThrowStatement(ThrowStatement throwStmt) {
    EmitSourceRegion loc = xlateLocation(throwStmt);
    // A throw is modelled as a void-typed expression statement, not as a dedicated statement kind.
    type_t voidType = typeGen.get_void();
    Expression expr = xlateExpression(throwStmt.exception);
    E_throw ret = E_throw.create(loc, voidType, expr);
    return createStatementExpression(ret);
  }

  private Statement xlateSynchronizedStatement(
      SynchronizedStatement synchronizedStmt) {
    EmitSourceRegion loc = xlateLocation(synchronizedStmt);
    Expression lockExpr = xlateExpression(synchronizedStmt.expression);
    S_compound criticalSection = xlateBlock(synchronizedStmt.block);
    S_synchronized ret = S_synchronized.create(loc, lockExpr, criticalSection);
    return ret;
  }
  
  private Statement xlateAssertStatement(AssertStatement assertStmt) {
    EmitSourceRegion loc = xlateLocation(assertStmt);
    Expression expr = xlateExpression(assertStmt.assertExpression);
    // The condition is converted to boolean.
    expr = xlateImplicitCast(assertStmt.assertExpression, expr,
        TypeBinding.BOOLEAN);
    
    Expression messageExpr = null;
    if (assertStmt.exceptionArgument != null) {
      // Assert message expression is present
      messageExpr = xlateExpression(assertStmt.exceptionArgument);
      // Cast the message to Object unless it already is java.lang.Object (type id 1).
      if (!handleMissingTypes || assertStmt.exceptionArgument.resolvedType != null) {
        if (assertStmt.exceptionArgument.resolvedType.id != 1) {
          messageExpr = implicitCastExpression(typeGen.make_VM_ref(
              getJavaLangObject()), messageExpr);
        }
      }
    }
    
    S_assert ret = S_assert.create(loc, expr, messageExpr);
    return ret;
  }
    
  /**
   * Returns null only when handleMissingTypes is set and the resource's binding, its type or its
   * kind cannot be handled. Otherwise those cases throw IllegalStateException. The result always
   * carries a final variable whose destructor-like function is the type's no-argument close
   * method.
   */
  private Declaration xlateTryStatementResource(org.eclipse.jdt.internal.compiler.ast.Statement stmt)
      throws IllegalStateException
  {
    EmitSourceRegion loc = xlateLocation(stmt);
    Declaration drarinexDecl;
    if (stmt instanceof SingleNameReference)
    {
      /*
       * An existing variable used as a resource. Declare a compiler-generated
       * temporary and initialize it with the variable's value.
       */
      SingleNameReference ref = (SingleNameReference) stmt;
      Expression expr = xlateSingleNameReference(ref);
      FrontierAPISwig.Initializer init = IN_expr.create(expr);
      
      // Fetch the required information about the variable being declared from the SingleNameReference
      if (handleMissingTypes && ref.binding == null) {
        return null;
      }
      // Only a variable binding has a type that can be given to the temporary, so any other
      // binding is treated as an internal error.
      if (!(ref.binding instanceof VariableBinding)) {
        throw new IllegalStateException("Unexpected binding of type " + ref.binding.getClass().getName()
            + " encountered during Try statement translation");
      }
      VariableBinding binding = (VariableBinding) ref.binding;
      if (handleMissingTypes && binding.type == null) {
        return null;
      }
      type_t type = xlateType(binding.type);
      // The cast assumes the resource type is a reference type. A primitive type binding would
      // fail here with a ClassCastException.
      MethodBinding closeMethod = getExactMethodIncludingInterfaces(
          (ReferenceBinding)binding.type, "close", Binding.NO_PARAMETERS);
      fe_function_t closeFunc;
      // A missing close method only becomes null when handleMissingTypes is set. Otherwise
      // getMethod receives the null binding.
      if (handleMissingTypes && closeMethod == null) {
        // Avoid linkage when possible.
        closeFunc = null;
      } else {
        closeFunc = getMethod(closeMethod);
      }
      
      local_variable_t var = local_variable_t.create(loc, TU_LANG.TU_LANG_JAVA_SOURCE,
          DeclFlags.DF_COMPILER_GENERATED, "<temporary>", type, currentMethod.getCurrentScope(), 0L, closeFunc);
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      drarinexDecl = Declaration.create(var, init);
    }
    else if (stmt instanceof LocalDeclaration)
    {
      LocalDeclaration decl = (LocalDeclaration) stmt;
      if (handleMissingTypes && (decl.binding == null || decl.binding.type == null)) {
        return null;
      }
      MethodBinding closeMethod = getExactMethodIncludingInterfaces(
          (ReferenceBinding)decl.binding.type, "close", Binding.NO_PARAMETERS);
      local_variable_t var;
      if (handleMissingTypes && closeMethod == null) {
        // Avoid linkage when possible.
        var = xlateLocalVariable(decl, null);
      } else {
        var = xlateLocalVariable(decl, getMethod(closeMethod));
      }
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, decl);
      // The declaration is always generated, so we're also always modifying
      // the variable.
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, decl);
      processTypeRef(var.get_type(), decl.type);

      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(decl);
      drarinexDecl = Declaration.create(var, init);
    }
    else
    {
      if (handleMissingTypes) {
        return null;
      } else {
        throw new IllegalStateException("Unexpected resource type " + stmt.getClass().getName());
      }
    }
    return drarinexDecl;
  }
  
  /**
   * Scope rule: with resources, the resource declarations and the try body share one scope, so the
   * body is built here as an S_compound rather than through xlateBlock. That scope is always
   * popped in the finally clause, even on an early return or an exception.
   */
  private Statement xlateTryStatement(TryStatement tryStmt) {
    EmitSourceRegion loc = xlateLocation(tryStmt);
    ArrayList<Declaration> resources = null;
    Statement tryBlock;
    // With resources, the try block is emitted here, in the same scope as the
    // resource declarations.
    if (!isEmptyArray(tryStmt.resources)) {
      // No compound statement is associated with this scope.
      currentMethod.createScope(false, false);
      try {
        resources = new ArrayList<Declaration>();
        for (org.eclipse.jdt.internal.compiler.ast.Statement stmt : tryStmt.resources) {
          Declaration drarinexDecl = xlateTryStatementResource(stmt);
          if (handleMissingTypes && drarinexDecl == null) {
            // With handleMissingTypes set, one unresolvable resource replaces the whole try
            // statement with an unimplemented statement. The scope created above is still popped
            // by the finally clause.
            return createUnimplementedStatement(tryStmt);
          }
          resources.add(drarinexDecl);
        }

        tryBlock = S_compound.create(loc,
          xlateStatementSequenceToList(tryStmt.tryBlock.statements),
          currentMethod.getCurrentScope());
      } finally {
        currentMethod.popScope();
      }
    } else {
      tryBlock = xlateBlock(tryStmt.tryBlock);
    }
    ArrayList<Handler> handlers = new ArrayList<Handler>();
    if (!isEmptyArray(tryStmt.catchArguments)) {
      // Handle exception handlers, if present.
      for (int i = 0; i < tryStmt.catchArguments.length; i++) {
        Argument arg = tryStmt.catchArguments[i];
        vector_type_t multiCatchTypes = null;
        // Only a multi-catch parameter gets the list of alternative types. For a single-type catch
        // the list stays null.
        if (arg.type instanceof UnionTypeReference) {
          multiCatchTypes = vector_type_t.create();
          UnionTypeReference unionType = (UnionTypeReference)arg.type;
          for (TypeReference typeRef : unionType.typeReferences) {
            multiCatchTypes.push_back(xlateType(typeRef.resolvedType));
          }
        }
        Block block = tryStmt.catchBlocks[i];
        // Each catch clause gets its own scope, holding the catch parameter. The handler body is
        // recorded as that scope's statement after translation.
        currentMethod.createScope(false, true);
        try {
          local_variable_t catchVar = xlateLocalVariable(arg);
          // The declaration is always generated, so we're also always modifying
          // the variable.
          addLocalXref(catchVar, XrefVerb.DECLARE, currentMethod.drarinexFunc, arg);
          addLocalXref(catchVar, XrefVerb.MODIFY, currentMethod.drarinexFunc, arg);
          processTypeRef(catchVar.get_type(), arg.type);
          if (multiCatchTypes != null) {
            // A multi-catch parameter is implicitly final.
            catchVar.setDflags(catchVar.getDeclFlags() | DeclFlags.DF_FINAL);
          }
          
          S_compound body = xlateBlock(block);
          // Record the handler body as the statement of the catch scope.
          currentMethod.getCurrentScope().setStmt(body);
          handlers.add(Handler.create(catchVar, multiCatchTypes, null, null, null, body));
        } finally {
          currentMethod.popScope();
        }
      }
    }
    S_compound finallyBlock = null;
    if (tryStmt.finallyBlock != null) {
      finallyBlock = xlateBlock(tryStmt.finallyBlock);
    }
    S_try result = S_try.create(loc, tryBlock, handlers, finallyBlock, resources);
    
    return result;
  }

  private Statement xlateContinueStatement(ContinueStatement continueStmt) {
    EmitSourceRegion loc = xlateLocation(continueStmt);
    Statement result;
    
    if (continueStmt.label == null) {
      result = S_continue.create(loc);
    } else {
      String labelName = String.valueOf(continueStmt.label);
      S_label label = currentMethod.getLabel(labelName);
      result = S_labeledContinue.create(loc, label);
    }
    
    return result;
  }

  private Statement xlateLabeledStatement(LabeledStatement labeledStatement) {
    EmitSourceRegion loc = xlateLocation(labeledStatement);
    String labelName = String.valueOf(labeledStatement.label);
    Statement body = null;
    // The label is created with a null body and filled in after the body is translated. This is
    // because the body's break and continue statements look the label up by name through
    // currentMethod.
    S_label label = S_label.createc(loc, body, labelName, LabelScope.LS_SCOPED);
    // The statement translation depends on this label being set.
    currentMethod.pushLabel(labelName, label);
    try {
      body = xlateStatement(labeledStatement.statement);
      label.setStmt(body);
    } finally {
      // Always popped, so a failure in the body leaves no stale label visible to later statements.
      currentMethod.popLabel(labelName);
    }
    
    return label;
  }

  private Statement xlateBreakStatement(BreakStatement breakStmt) {
    EmitSourceRegion loc = xlateLocation(breakStmt);
    Statement result;
    
    if (breakStmt.label == null) {
      result = S_break.create(loc);
    } else {
      String labelName = String.valueOf(breakStmt.label);
      S_label label = currentMethod.getLabel(labelName);
      result = S_labeledBreak.create(loc, label);
    }
    
    return result;
  }
  
  private Statement xlateDoStatement(DoStatement doStmt) {
    // The loop's reported location is taken from the condition rather than the do statement
    // itself.
    EmitSourceRegion loc = xlateLocation(doStmt.condition);
    Expression cond = xlateExpression(doStmt.condition);
    Statement body = xlateStatement(doStmt.action);
    S_doWhile ret = S_doWhile.create(loc, body, cond);
    return ret;
  }

  /**
   * Validation rule: when handleMissingTypes is set, every binding and method that the translation
   * below dereferences is checked first. Any gap turns the whole loop into an unimplemented
   * statement before a scope is opened, so no scope needs popping. Without the flag these checks
   * are skipped, and unresolved types fail later with exceptions.
   */
  private Statement xlateForeachStatement(ForeachStatement foreachStmt) {
    // Start by examining the foreach statement for symbol resolution.
    TypeBinding variableType = foreachStmt.elementVariable.type.resolvedType;
    TypeBinding collectionType = foreachStmt.collection.resolvedType;

    if (handleMissingTypes) {
      if (variableType == null || !variableType.isValidBinding()) {
        return createUnimplementedStatement(foreachStmt);
      }
      if (collectionType == null || !collectionType.isValidBinding()) {
        return createUnimplementedStatement(foreachStmt);
      }
      // For a parameterized collection, the Iterable supertype must have type arguments. Otherwise
      // the element type below would fall back to Object.
      if (collectionType instanceof ParameterizedTypeBinding) {
        ReferenceBinding iterable = (ReferenceBinding)collectionType;
        // 38 is the type id of java.lang.Iterable.
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
            iterable.findSuperTypeOriginatingFrom(38,
            false);
        if (genericIterable == null || genericIterable.arguments == null) {
          return createUnimplementedStatement(foreachStmt);
        }
      }
      if (collectionType instanceof ReferenceBinding) {
        ReferenceBinding iterableType = (ReferenceBinding)collectionType;
        if (iterableType.isTypeVariable()) {
          // A type variable can be used as the container type; use the erasure
          // instead.
          iterableType = (ReferenceBinding)iterableType.erasure();
        }
        // Check the container to ensure it's usable.
        MethodBinding iteratorMethod = getExactMethodIncludingInterfaces(
            iterableType, "iterator", Binding.NO_PARAMETERS);
        // Redundant with the enclosing check, but it keeps the dereference of iteratorMethod's
        // return type guarded.
        if (handleMissingTypes && iteratorMethod == null) {
          return createUnimplementedStatement(foreachStmt);
        }
        ReferenceBinding iteratorType = (ReferenceBinding)
            iteratorMethod.returnType;
        MethodBinding hasNextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "hasNext", Binding.NO_PARAMETERS);
        if (handleMissingTypes && hasNextMethod == null) {
          return createUnimplementedStatement(foreachStmt);
        }
        MethodBinding nextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "next", Binding.NO_PARAMETERS);
        if (handleMissingTypes && nextMethod == null) {
             return createUnimplementedStatement(foreachStmt);
        }
      }
    }
    
    EmitSourceRegion loc = xlateLocation(foreachStmt);
    // Create a new scope for the foreach's container and variable.
    currentMethod.createScope(false, false);
    try {
      Expression container = xlateExpression(foreachStmt.collection);
      local_variable_t var = xlateLocalVariable(foreachStmt.elementVariable);
      // The declaration is always generated, so we're also always modifying the
      // variable.
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      processTypeRef(var.get_type(), foreachStmt.elementVariable.type);
      Statement body = xlateStatement(foreachStmt.action);
      
      TypeBinding collectionElementType;
      // Element type rule: arrays use their element type, and raw types use Object. A
      // parameterized Iterable uses its first type argument, for example Iterable<Integer> gives
      // Integer. The element type is used only to choose the boxing method.
      if (collectionType.isArrayType()) {
        collectionElementType = ((ArrayBinding)collectionType).elementsType();
      } else if (collectionType.isRawType()) {
        // Unchecked conversion to an iterable raw type, use Object.
        collectionElementType = cu.scope.getJavaLangObject();
      } else {
        ReferenceBinding iterable = (ReferenceBinding)collectionType;
        // 38 is the type id of java.lang.Iterable.
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
            iterable.findSuperTypeOriginatingFrom(38,
            false);
        if (genericIterable != null && genericIterable.arguments != null) {
          collectionElementType = genericIterable.arguments[0];
        } else {
          // Fall back to Object.
          collectionElementType = cu.scope.getJavaLangObject();
        }
      }

      JvmBoxData boxData = null;
      // Determine if a box/unbox operation is required, and if so, what kind.
      if (isUnboxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes || variableType != null)) {
        // Unboxing uses the boxing method of the collection's element type.
        boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null,
            getBoxingMethod(collectionElementType));
      } else if (isBoxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes || variableType != null)) {
        boxData = JvmBoxData.create(BoxKind.BK_BOX,
            getBoxingMethod(collectionElementType), null);
      }
      ForeachData foreachKind;
      // The iterator, hasNext and next methods are looked up again here rather than reused from
      // the validation pass, because that pass runs only when handleMissingTypes is set.
      if (collectionType.isArrayType()) {
        // Handle arrays.
        foreachKind = FD_array.create(boxData);
      } else {
        // Get the iterator method of the container, along with other methods.
        ReferenceBinding iterableType = (ReferenceBinding)collectionType;
        if (iterableType.isTypeVariable()) {
          // A type variable can be used as the container type; use the erasure
          // instead.
          iterableType = (ReferenceBinding)iterableType.erasure();
        }
        MethodBinding iteratorMethod = getExactMethodIncludingInterfaces(
            iterableType, "iterator", Binding.NO_PARAMETERS);
        ReferenceBinding iteratorType = (ReferenceBinding)
            iteratorMethod.returnType;
        MethodBinding hasNextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "hasNext", Binding.NO_PARAMETERS);
        MethodBinding nextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "next", Binding.NO_PARAMETERS);
        foreachKind = FD_iterable.create(boxData, getMethod(iteratorMethod),
            getMethod(hasNextMethod), getMethod(nextMethod));
      }
      return S_enhancedFor.create(loc, var, container, foreachKind, body,
          currentMethod.getCurrentScope());
    } finally {
      currentMethod.popScope();
    }
   }

   private Statement xlateWhileStatement(WhileStatement whileStmt) {
    EmitSourceRegion loc = xlateLocation(whileStmt);
    
    // Unlike the do loop, the while condition goes through xlateCondition and produces a Condition
    // rather than a plain Expression.
    Condition cond = xlateCondition(whileStmt.condition);
    
    Statement body = xlateStatement(whileStmt.action);

    S_while ret = S_while.create(loc, cond, body);

    return ret;
  }
}
