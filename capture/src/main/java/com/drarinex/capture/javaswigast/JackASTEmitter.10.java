package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BoxKind;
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
import FrontierAPISwig.Statement;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AssertStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Block;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BreakStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IfStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TryStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.WhileStatement;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ParameterizedTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import java.util.ArrayList;

public class JackASTEmitter
{
	boolean handleMissingTypes;
	CompilationUnitDeclaration cu;
	TypeGen typeGen;
	InputFile srcFile;
	MethodInfo currentMethod;

  private Statement xlateStatement(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement)
  {
    Statement result = null;
    try
    {
      result = xlateStatementInternal(statement);
      return result;
    }
    catch (SourceLocationRuntimeException e)
    {
      // Rethrowing exceptions as is so that the inner most source location is kept
      throw e;
    }
    catch (java.lang.RuntimeException e)
    {
      // Wraps the failure with this statement's file position; when the position is unknown, the
      // original exception is rethrown unchanged.
      EmitSourceRegion sourceRegion = xlateLocation(statement);
      if (sourceRegion.isUnknown())
      {
        throw e;
      }
      else
      {
        // add the statement location information to the exception
        throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(), sourceRegion.getLine(), sourceRegion.getColumn());
      }
    }
  }

  /**
   * Dispatches on the statement's runtime class. Expressions used as statements are wrapped, and
   * any kind not listed falls through to the unimplemented-statement warning.
   */
  private Statement xlateStatementInternal(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement)
  {
    Statement result = null;
    if      (statement instanceof EmptyStatement)
      result = xlateEmptyStatement((EmptyStatement) statement);
    else if (statement instanceof LocalDeclaration)
      result = xlateLocalVariableDeclaration((LocalDeclaration) statement);
    else if (statement instanceof ReturnStatement)
      result = xlateReturnStatement((ReturnStatement) statement);
    else if (statement instanceof com.android.jack.eclipse.jdt.internal.compiler.ast.Expression)
    {
      Expression expr = xlateExpression((com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) statement);
      result = createStatementExpression(expr);
    }
    else if (statement instanceof IfStatement)
      result = xlateIfStatement((IfStatement) statement);
    else if (statement instanceof Block)
      result = xlateBlock((Block) statement);
    else if (statement instanceof WhileStatement)
      result = xlateWhileStatement((WhileStatement) statement);
    else if (statement instanceof ForStatement)
      result = xlateForStatement((ForStatement) statement);
    else if (statement instanceof ForeachStatement)
      result = xlateForeachStatement((ForeachStatement) statement);
    else if (statement instanceof DoStatement)
      result = xlateDoStatement((DoStatement) statement);
    else if (statement instanceof LabeledStatement)
      result = xlateLabeledStatement((LabeledStatement) statement);
    else if (statement instanceof BreakStatement)
      result = xlateBreakStatement((BreakStatement) statement);
    else if (statement instanceof ContinueStatement)
      result = xlateContinueStatement((ContinueStatement) statement);
    else if (statement instanceof SwitchStatement)
      result = xlateSwitchStatement((SwitchStatement) statement);
    else if (statement instanceof TryStatement)
      result = xlateTryStatement((TryStatement) statement);
    else if (statement instanceof ThrowStatement)
      result = xlateThrowStatement((ThrowStatement) statement);
    else if (statement instanceof AssertStatement)
      result = xlateAssertStatement((AssertStatement) statement);
    else if (statement instanceof SynchronizedStatement)
      result = xlateSynchronizedStatement((SynchronizedStatement) statement);
    else
      result = warnUnimplementedStatement(statement);
    return result;
  }

  private Expression xlateLambdaExpression(
    LambdaExpression lambdaExpr)
  {
    // A lambda whose type did not resolve cannot be turned into a constructor call, so it is
    // emitted as unimplemented.
    if (handleMissingTypes &&
        lambdaExpr.resolvedType == null)
      return createUnimplementedExpression(lambdaExpr);
    LambdaCreator lambdaCreator = new LambdaCreator(lambdaExpr);
    return lambdaCreator.createConstructorInvocation();
  }

  private Statement xlateThrowStatement(
    ThrowStatement throwStmt)
  {
    EmitSourceRegion loc = xlateLocation(throwStmt);
    type_t voidType = typeGen.get_void();
    Expression expr = xlateExpression(throwStmt.exception);
    // A throw is modeled as an expression of type void and then wrapped as an expression
    // statement.
    E_throw ret = E_throw.create(loc, voidType, expr);
    return createStatementExpression(ret);
  }

  private Statement xlateSynchronizedStatement(
    SynchronizedStatement synchronizedStmt)
  {
    EmitSourceRegion loc = xlateLocation(synchronizedStmt);
    Expression lockExpr =
      xlateExpression(synchronizedStmt.expression);
    S_compound criticalSection = xlateBlock(synchronizedStmt.block);
    S_synchronized ret = S_synchronized.create(loc, lockExpr, criticalSection);
    return ret;
  }

  private Statement xlateAssertStatement(
    AssertStatement assertStmt)
  {
    EmitSourceRegion loc = xlateLocation(assertStmt);
    Expression expr = xlateExpression(assertStmt.assertExpression);
    // The assert condition is converted to boolean, which covers unboxing a Boolean.
    expr = xlateImplicitCast(assertStmt.assertExpression, expr, TypeBinding.BOOLEAN);
    Expression messageExpr = null;
    if (assertStmt.exceptionArgument != null)
    {
      messageExpr = xlateExpression(assertStmt.exceptionArgument);
      // 1 is the type id of java.lang.Object
      if ((!handleMissingTypes || assertStmt.exceptionArgument.resolvedType != null) &&
          assertStmt.exceptionArgument.resolvedType.id != 1)
      {
        messageExpr =
          implicitCastExpression(
            typeGen.make_VM_ref(getJavaLangObject()), messageExpr);
      }
    }
    S_assert ret = S_assert.create(loc, expr, messageExpr);
    return ret;
  }

  private Declaration xlateTryStatementResource(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement stmt) throws IllegalStateException
  {
    EmitSourceRegion loc = xlateLocation(stmt);
    Declaration drarinexDecl;
    
    // Transform a resource of a try-with-resources statement into a declaration
    // with an initializer. A resource is either a SingleNameReference to an
    // existing variable or a LocalDeclaration. In both cases the resource's
    // "close()" method is attached to the generated variable as its finalizer.
    if (stmt instanceof SingleNameReference)
    {
      SingleNameReference ref = (SingleNameReference) stmt;
      
      // Translate the initializer.
      Expression expr = xlateSingleNameReference(ref);
      FrontierAPISwig.Initializer init = IN_expr.create(expr);
  
      // With missing types allowed, null is returned to mark an unsupported resource; the caller
      // then emits the whole try as unimplemented.
      if (handleMissingTypes &&
          ref.binding == null)
        // This resource type is not supported.
        return null;

      if (!(ref.binding instanceof VariableBinding))
        throw new IllegalStateException(
          "Unexpected binding of type " + ref.binding.getClass().getName() +
          " encountered during Try statement translation");
      VariableBinding binding = (VariableBinding) ref.binding;

      if (handleMissingTypes &&
          binding.type == null)
        // This resource type is not supported.
        return null;

      // Create the new local variable.
      type_t type = xlateType(binding.type);
        
      // The resource's 'close' method is used as the variable's finalizer.
      MethodBinding closeMethod =
        getExactMethodIncludingInterfaces(
          (ReferenceBinding)binding.type,
          "close",
          Binding.NO_PARAMETERS);
      fe_function_t closeFunc;
      // When close() cannot be resolved and missing types are allowed, the variable is created
      // without a finalizer.
      if (handleMissingTypes &&
          closeMethod == null)
        closeFunc = null;
      else
        closeFunc = getMethod(closeMethod);
      
      local_variable_t var =
        local_variable_t.create(
          loc,
          TU_LANG.TU_LANG_JAVA_SOURCE,
          DeclFlags.DF_COMPILER_GENERATED,
          "<temporary>",
          type,
          currentMethod.getCurrentScope(),
          0L,
          closeFunc);
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      drarinexDecl = Declaration.create(var, init);
    }
    else if (stmt instanceof LocalDeclaration)
    {
      LocalDeclaration decl = (LocalDeclaration) stmt;

      if (handleMissingTypes &&
          (decl.binding == null ||
           decl.binding.type == null))
        //  This resource type is not supported.
        return null;

      MethodBinding closeMethod =
        getExactMethodIncludingInterfaces(
          (ReferenceBinding)decl.binding.type,
          "close",
          Binding.NO_PARAMETERS);
      local_variable_t var;
      if (handleMissingTypes &&
          closeMethod == null)
        var = xlateLocalVariable(decl, null);
      else
        var = xlateLocalVariable(decl, getMethod(closeMethod));
      
      // A declared resource is both declared and assigned at this point, so it gets both a DECLARE
      // and a MODIFY cross-reference.
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, decl);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, decl);

      processTypeRef(var.get_type(), decl.type);

      // Make the resource implicitly final.
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);

      FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(decl);
      drarinexDecl = Declaration.create(var, init);
    }
    else
    {
      // Any resource that is neither a name nor a local declaration is rejected, unless missing
      // types are allowed.
      if (handleMissingTypes)
        // This resource type is not supported.
        return null;

      throw new IllegalStateException(
        "Unexpected resource type " + stmt.getClass().getName());
    }
    return drarinexDecl;
  }

  private Statement xlateTryStatement(
    TryStatement tryStmt)
  {
    EmitSourceRegion loc = xlateLocation(tryStmt);
    Statement tryBlock;
    // Resources stay null, not empty, when there are none; S_try receives null in that case.
    ArrayList<Declaration> resources = null;
    if (!isEmptyArray(tryStmt.resources))
    {
      // Resource variables are declared in an extra scope that encloses the try body, so the body
      // can see them while the catch and finally blocks cannot.
      currentMethod.createScope(false, false);
      resources = new ArrayList<Declaration>();
      try
      {
        for (com.android.jack.eclipse.jdt.internal.compiler.ast.Statement stmt : tryStmt.resources)
        {
          Declaration drarinexDecl = xlateTryStatementResource(stmt);
          // One untranslatable resource makes the whole try statement unimplemented; the finally
          // block still pops the scope on this early return.
          if (handleMissingTypes &&
              drarinexDecl == null)
            return createUnimplementedStatement(tryStmt);
          resources.add(drarinexDecl);
        }

        // The try body is built from its statement list instead of xlateBlock, so it shares the
        // resource scope instead of opening a new one.
        tryBlock =
          S_compound.create(
            loc,
            xlateStatementSequenceToList(tryStmt.tryBlock.statements),
            currentMethod.getCurrentScope());
      } catch (Exception e)
      {
        throw e;
      } finally
      {
        currentMethod.popScope();
      }
    }
    else
      tryBlock = xlateBlock(tryStmt.tryBlock);
    ArrayList<Handler> handlers = new ArrayList<Handler>();
    if (!isEmptyArray(tryStmt.catchArguments))
    {
      for (int i = 0; i < tryStmt.catchArguments.length; ++i)
      {
        Argument arg = tryStmt.catchArguments[i];
        vector_type_t multiCatchTypes = null;
        // For a multi-catch each alternative type is recorded, and the catch variable is marked
        // final, because a multi-catch parameter is implicitly final in Java.
        if (arg.type instanceof UnionTypeReference)
        {
          multiCatchTypes = vector_type_t.create();
          UnionTypeReference unionType = (UnionTypeReference) arg.type;
          for (TypeReference typeRef : unionType.typeReferences)
          {
            multiCatchTypes.push_back(xlateType(typeRef.resolvedType));
          }
        }
        Block block = tryStmt.catchBlocks[i];
        // Each handler gets its own scope holding the catch variable; the scope is bound to the
        // body so the variable's lifetime matches the handler.
        currentMethod.createScope(false, true);
        try
        {
          local_variable_t catchVar = xlateLocalVariable(arg);
          addLocalXref(catchVar, XrefVerb.DECLARE, currentMethod.drarinexFunc, arg);
          addLocalXref(catchVar, XrefVerb.MODIFY, currentMethod.drarinexFunc, arg);
          processTypeRef(catchVar.get_type(), arg.type);
          if (multiCatchTypes != null)
            catchVar.setDflags(catchVar.getDeclFlags() | DeclFlags.DF_FINAL);
          S_compound body = xlateBlock(block);
          currentMethod.getCurrentScope().setStmt(body);
          handlers.add(Handler.create(catchVar, multiCatchTypes, null, null, null, body));
        } catch (Exception e)
        {
          throw e;
        } finally
        {
          currentMethod.popScope();
        }
      }
    }
    S_compound finallyBlock = null;
    if (tryStmt.finallyBlock != null)
    {
      finallyBlock = xlateBlock(tryStmt.finallyBlock);
    }
    S_try result = S_try.create(loc, tryBlock, handlers, finallyBlock, resources);
    return result;
  }

  private Statement xlateContinueStatement(
    ContinueStatement continueStmt)
  {
    EmitSourceRegion loc = xlateLocation(continueStmt);
    // An unlabeled continue needs no lookup; a labeled one must find its label among those pushed
    // by enclosing labeled statements.
    Statement result =
      continueStmt.label == null
        ? S_continue.create(loc)
        : S_labeledContinue.create(
            loc, currentMethod.getLabel(String.valueOf(continueStmt.label)));
    return result;
  }

  private Statement xlateLabeledStatement(
    LabeledStatement labeledStatement)
  {
    EmitSourceRegion loc = xlateLocation(labeledStatement);
    String labelName = String.valueOf(labeledStatement.label);
    Statement body = null;
    // The label is created with no body and registered before its body is translated, so labeled
    // break and continue inside the body can find it; it is always unregistered afterwards.
    S_label label =
      S_label.createc(loc, body, labelName, LabelScope.LS_SCOPED);
    currentMethod.pushLabel(labelName, label);
    try
    {
      body = xlateStatement(labeledStatement.statement);
      label.setStmt(body);
    } catch (Exception e)
    {
      throw e;
    } finally
    {
      currentMethod.popLabel(labelName);
    }
    return label;
  }

  private Statement xlateBreakStatement(
    BreakStatement breakStmt)
  {
    EmitSourceRegion loc = xlateLocation(breakStmt);
    Statement result =
      breakStmt.label == null
        ? S_break.create(loc)
        : S_labeledBreak.create(loc, currentMethod.getLabel(String.valueOf(breakStmt.label)));
    return result;
  }

  private Statement xlateDoStatement(
    DoStatement doStmt)
  {
    // The location is taken from the condition rather than the statement, so errors and regions
    // for a do-while point at its condition.
    EmitSourceRegion loc = xlateLocation(doStmt.condition);
    Expression cond = xlateExpression(doStmt.condition);
    Statement body = xlateStatement(doStmt.action);
    S_doWhile ret = S_doWhile.create(loc, body, cond);
    return ret;
  }

  private Statement xlateForeachStatement(
    ForeachStatement foreachStmt)
  {
    TypeBinding variableType = foreachStmt.elementVariable.type.resolvedType;
    TypeBinding collectionType = foreachStmt.collection.resolvedType;
    if (handleMissingTypes)
    {
      if (variableType == null || !variableType.isValidBinding())
        return createUnimplementedStatement(foreachStmt);
      if (collectionType == null || !collectionType.isValidBinding())
        return createUnimplementedStatement(foreachStmt);
      if (collectionType instanceof ParameterizedTypeBinding)
      {
        // With missing types allowed, a parameterized collection whose Iterable supertype or its
        // type arguments cannot be found is not translated; the same lookup later falls back to
        // Object only when handleMissingTypes is off.
        ReferenceBinding iterable = (ReferenceBinding) collectionType;
        // 38 is the type id of java.lang.Iterable
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
          iterable.findSuperTypeOriginatingFrom(38, false
        );
        
        if (genericIterable == null ||
            genericIterable.arguments == null)
          return createUnimplementedStatement(foreachStmt);
      }
      if (collectionType instanceof ReferenceBinding)
      {
        ReferenceBinding iterableType = (ReferenceBinding) collectionType;
        if (iterableType.isTypeVariable())
          iterableType = (ReferenceBinding) iterableType.erasure();
        MethodBinding iteratorMethod =
          getExactMethodIncludingInterfaces(
            iterableType,
            "iterator",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            iteratorMethod == null)
          return createUnimplementedStatement(foreachStmt);
        // The iterator, hasNext and next lookups are repeated below without null checks, so this
        // pre-check is what keeps those calls from failing when types are missing.
        ReferenceBinding iteratorType = (ReferenceBinding) iteratorMethod.returnType;
        MethodBinding hasNextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "hasNext",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            hasNextMethod == null)
          return createUnimplementedStatement(foreachStmt);
        MethodBinding nextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "next",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            nextMethod == null)
          return createUnimplementedStatement(foreachStmt);
      }
    }
    EmitSourceRegion loc = xlateLocation(foreachStmt);
    S_enhancedFor ret;
    // The loop variable lives in its own scope so it is not visible after the loop; the finally
    // block pops the scope even when translation throws, keeping scope pushes and pops balanced.
    currentMethod.createScope(false, false);
    try
    {
      Expression container = xlateExpression(foreachStmt.collection);
      local_variable_t var = xlateLocalVariable(foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      processTypeRef(var.get_type(), foreachStmt.elementVariable.type);
      Statement body = xlateStatement(foreachStmt.action);
      TypeBinding collectionElementType;
      // Element type: arrays use their component type, raw collections yield Object, and a
      // parameterized Iterable<T> yields its first type argument T; for example, List<String>
      // gives String.
      if (collectionType.isArrayType())
        collectionElementType = ((ArrayBinding) collectionType).elementsType();
      else if (collectionType.isRawType())
        collectionElementType = cu.scope.getJavaLangObject();
      else
      {
        ReferenceBinding iterable = (ReferenceBinding) collectionType;
        // 38 is the type id of java.lang.Iterable
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
          iterable.findSuperTypeOriginatingFrom(38, false
        );
        if (genericIterable == null ||
            genericIterable.arguments == null)
          collectionElementType = cu.scope.getJavaLangObject();
        else
          collectionElementType = genericIterable.arguments[0];
      }
      final JvmBoxData boxData;
      ForeachData foreachData;
      // Boxing direction comes from the element variable's implicit widening flags, and the boxing
      // method is always looked up on the collection element type, not on the variable type.
      if (isUnboxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes ||
           variableType != null))
        boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, getBoxingMethod(collectionElementType));
      else if (isBoxing(foreachStmt.elementVariableImplicitWidening) &&
               (!handleMissingTypes ||
                variableType != null))
        boxData = JvmBoxData.create(BoxKind.BK_BOX, getBoxingMethod(collectionElementType), null);
      else
        boxData = null;
      // Arrays iterate by index with no method calls; every other collection is walked through
      // iterator(), hasNext() and next(), resolved from the erased type when the collection is a
      // type variable.
      if (collectionType.isArrayType())
      {
        foreachData = FD_array.create(boxData);
      }
      else
      {
        ReferenceBinding iterableType = (ReferenceBinding) collectionType;
        if (iterableType.isTypeVariable())
          iterableType = (ReferenceBinding) iterableType.erasure();
        MethodBinding iteratorMethod =
          getExactMethodIncludingInterfaces(
            iterableType,
            "iterator",
            Binding.NO_PARAMETERS);
        ReferenceBinding iteratorType = (ReferenceBinding) iteratorMethod.returnType;
        MethodBinding hasNextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "hasNext",
            Binding.NO_PARAMETERS);
        MethodBinding nextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "next",
            Binding.NO_PARAMETERS);
        foreachData =
          FD_iterable.create(
            boxData,
            getMethod(iteratorMethod),
            getMethod(hasNextMethod),
            getMethod(nextMethod));
      }
      ret =
        S_enhancedFor.create(
          loc,
          var,
          container,
          foreachData,
          body,
          currentMethod.getCurrentScope());
    } catch (java.lang.Exception e)
    {
      throw e;
    } finally
    {
      currentMethod.popScope();
    }
    return ret;
  }

}
