package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.CtorInit;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.E_funCall;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_arrayDims;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.MemberInit;
import FrontierAPISwig.MemberInitSyntacticForm;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_expr;
import FrontierAPISwig.S_return;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.alternative_names_t;
import FrontierAPISwig.block_scope_t;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

/**
 * This generates a FrontierAPISwig AST.
 */
public class InternalASTEmitter {
    ErrorState errorState;

    TranslationUnit tu;
    TypeGen typeGen;

    // The class and method we are currently working on
    ClassInfo currentClass;
    MethodInfo currentMethod;

    // Mapping from the fully-qualified name to fe_class_type_t.
    Map<String, fe_class_type_t> classes;

    // Mapping from the fully-qualified name to ClassInfo.
    Map<String, ClassInfo> classInfos;

    // Mapping from the mangled name to MethodInfo.
    Map<String, MethodInfo> methodInfos;

    // helper class to isolate code for emitting lambda expressions
    private class LambdaCreator {

        private EmitSourceRegion loc;
        private String mangledLambdaClassName;
        private boolean ownerMethodStatic;
        private MethodBinding lambdaMethod;
        private MethodBinding functionalInterfaceMethod;
        private List<TypeBinding> lambdaParameters;
        private Argument[] lambdaFuncArgs;

        // should only be non-null if isMethodReference() == true
        private fe_class_type_t methodReferenceReceiverType;

        // should only be non-null if isMethodReference() == true
        private org.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;

        // only meaningful if isMethodReference() == true
        private boolean methodReferenceIsConstructorRef;

        // only meaningful if isMethodReference() == true
        private boolean methodReferenceIsArrayConstructorRef;

        // should only be non-null if isMethodReference() == true
        private String methodReferenceReceiverName;

        private SyntheticArgumentBinding[] outerLocalVariables;
        private ClassInfo owningClass;
        private ClassInfo lambdaClass;
        private fe_function_t lambdaFunc;
        private fe_function_t lambdaCtor;
        private List<parameter_t> constructorParameters;
        private fe_class_type_t functionalInterface;

        /**
         * Create the lambda class' declaration.
         */
        private void generateLambdaClassDecl() {
            // Declare the class.
            fe_class_type_t clazz = InternalASTEmitter.this.getClass(mangledLambdaClassName, loc,
                    DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC);

            // Make the class directly inherit from the functional interface
            // and from java.lang.Object.
            clazz.addSimpleParent(functionalInterface.asclass_or_instantiation_ptr());
            clazz.addSimpleParent(InternalASTEmitter.this.getJavaLangObject()
                    .asclass_or_instantiation_ptr());

            ClassInfo lambdaInfo = new ClassInfo(clazz);
            lambdaInfo.setEnclosingClass(owningClass);
            InternalASTEmitter.this.classInfos.put(mangledLambdaClassName, lambdaInfo);

            // Create a field for "this" in case of the lambda function requiring access to
            // instance fields or methods of the outer class
            if (!ownerMethodStatic) {
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC,
                        "__drarinex_captured_this", owningClass.getDrarinexType());
            }

            List<SyntheticArgumentBinding> reversedOuterLocalVars = Arrays
                    .asList(outerLocalVariables);
            // The fields of the outer local variables are added in reverse order.
            ListIterator<SyntheticArgumentBinding> sArgIter = reversedOuterLocalVars.listIterator(
                    reversedOuterLocalVars.size());
            while (sArgIter.hasPrevious()) {
                SyntheticArgumentBinding arg = sArgIter.previous();
                if (arg.type == null) {
                    throw new IllegalStateException("null type for outerlocal");
                }
                // Outer locals whose name starts with "this$" get neither a field nor an entry in
                // outerLocalVars. The outer instance is held by __drarinex_captured_this instead.
                if (String.valueOf(arg.actualOuterLocalVariable.name).startsWith("this$")) {
                    // Skip synthetic "this$" outer locals.
                    continue;
                }
                type_t argType = InternalASTEmitter.this.xlateType(arg.type);
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC,
                        String.valueOf(arg.actualOuterLocalVariable.name), argType);
                // The constructor parameters are built from outerLocalVars in generateCtorDecl, so
                // they follow this same reversed order and skip the same entries.
                lambdaInfo.addOuterLocalVar(arg);
            }

            // if we're dealing with a bound method reference (E.g: obj::foo),
            // create a field for the receiver
            if (requiresMethodReferenceInstanceField()) {
                lambdaInfo.addField(EmitSourceRegion.getUnknownRegion(), DeclFlags.DF_NONE,
                        AccessKeyword.AK_PUBLIC, methodReferenceReceiverName,
                        typeGen.make_VM_ref(methodReferenceReceiverType));
            }

            // The class is registered and defined only after all of its fields have been added.
            InternalASTEmitter.this.classes.put(mangledLambdaClassName, clazz);
            InternalASTEmitter.this.tu.makeClassDefinition(clazz);

            // Store the lambda classinfo for later use
            lambdaClass = lambdaInfo;
        }

        /**
         * Get the alternative names of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            Signatures of the lambda parameters.
         * @return Alternative names of the lambda.
         */
        private alternative_names_t getAlternativeNames(String lambdaFuncParamSignatures) {
            alternative_names_t names = alternative_names_t.create();
            // The simple name is the selector of the functional interface method, not a name
            // generated for the lambda class.
            names.setSimpleName(this.getSimpleName());
            names.setSearchName(this.getSearchName());
            names.setListingName(this.getListingName());
            names.setDisplayName(this.getDisplayName(lambdaFuncParamSignatures));
            names.setHtmlDisplayName(this.getHTMLDisplayName(lambdaFuncParamSignatures));
            return names;
        }

        /**
         * Helper method for generating the preamble string for alternative names.
         *
         * @return A string describing the alternative name preamble.
         */
        private String generateAlternativeNamesPreamble() {
            StringBuilder builder = new StringBuilder();
            // Example: a lambda implementing Runnable gets the preamble "<lambda implementing
            // Runnable>.".
            builder.append(isMethodReference() ? "<method reference" : "<lambda");
            builder.append(" implementing ");
            builder.append(functionalInterface.get_name());
            builder.append(">.");

            return builder.toString();
        }

        /**
         * Get the simple name of the lambda.
         *
         * @return Simple name of the lambda.
         */
        private String getSimpleName() {
            return String.valueOf(functionalInterfaceMethod.selector);
        }

        /**
         * Get the search name of the lambda.
         *
         * @return The search name of the lambda.
         */
        private String getSearchName() {
            StringBuilder builder = new StringBuilder();
            builder.append(functionalInterface.get_name());
            builder.append(".");
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        /**
         * Get the listing name of the lambda.
         *
         * @return The listing name of the lambda.
         */
        private String getListingName() {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        /**
         * Get the display name of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            The lambda parameter signatures
         * @return The display name of the lambda.
         */
        private String getDisplayName(String lambdaFuncParamSignatures) {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));
            builder.append("(");
            builder.append(lambdaFuncParamSignatures);
            builder.append(")");

            return builder.toString();
        }

        /**
         * Helper method for wrapping body in a span with a particular class.
         *
         * @param className
         *            Class to assign to the span.
         * @param body
         *            Contents of the span.
         * @return The HTML span.
         */
        private String getSpan(String className, String body) {
            StringBuilder builder = new StringBuilder();
            builder.append("<span class=\"");
            builder.append(className);
            builder.append("\">");
            builder.append(body);
            builder.append("</span>");

            return builder.toString();
        }

        /**
         * Get the HTML display name of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            The lambda parameter signatures
         * @return The HTML display name of the lambda.
         */
        private String getHTMLDisplayName(String lambdaFuncParamSignatures) {
            StringBuilder builder = new StringBuilder();
            if (isMethodReference()) {
                // These are HTML entities, so the display text shows angle brackets rather than
                // markup. They are written without the terminating semicolon.
                builder.append("&ltmethod reference implementing ");
            } else {
                builder.append("&ltlambda implementing ");
            }
            builder.append(getSpan("func-container", functionalInterface.get_name()));
            builder.append("&gt.");
            builder.append(getSpan("func-name", String.valueOf(functionalInterfaceMethod.selector)));
            builder.append("(");
            // An empty signature list produces "()" with no func-args span.
            if (!lambdaFuncParamSignatures.isEmpty()) {
                builder.append(getSpan("func-args", lambdaFuncParamSignatures));
            }
            builder.append(")");

            return builder.toString();
        }

        /**
         * Determines if the current lambda creation process requires generation of an field
         * reference to the "receiver" object, and subsequently, storing of the reference to that
         * field in the lambda class ctor
         *
         * @return true if the lambda requires a receiver instance ( E.g: obj::foo ),
         *         false if it does not.
         */
        private boolean requiresMethodReferenceInstanceField() {
            // a ctor reference requires no instance field
            return isMethodReference() && !lambdaMethod.isStatic() && !methodReferenceIsConstructorRef
                    // an unbound method reference has no explicit receiver
                    && !this.isUnboundMethodReference();
        }

        /**
         * Determines if this lambda is an unbound method reference: a reference to an instance
         * method whose LHS is a type rather than a receiver expression.
         *
         * @return true if the LHS is a type reference and the reference is neither a static,
         *         constructor nor array constructor reference.
         */
        private boolean isUnboundMethodReference() {
            return isMethodReference() && methodReferenceLHS.isTypeReference()
                    && !methodReferenceIsArrayConstructorRef && !methodReferenceIsConstructorRef
                    && !lambdaMethod.isStatic();
        }

        /**
         * Create the lambda function's declaration.
         */
        private void generateLambdaFuncDecl() {
            int declFlags = DeclFlags.DF_NONE;
            // The function is virtual and final so it overrides the functional interface method
            // and cannot be overridden in turn.
            declFlags |= DeclFlags.DF_VIRTUAL;
            declFlags |= DeclFlags.DF_FINAL;
            type_t returnType = InternalASTEmitter.this.xlateType(lambdaMethod.returnType);
            vector_type_t paramTypes = vector_type_t.create();
            List<String> paramTypeSignatures = new ArrayList<>();

            // The first parameter of the lambda's method is its `this` pointer, i.e. a
            // reference to the lambda class instance.
            paramTypes.push_back(lambdaClass.getDrarinexType());

            // An unbound receiver comes directly after the lambda instance.
            // generateLambdaFuncDefinition must add its parameters in this same order.
            if (this.isUnboundMethodReference()) {
                // Add an instance of the receiver if this is an unbound method reference.
                paramTypes.push_back(typeGen.make_VM_ref(this.methodReferenceReceiverType));
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            // Add the checker types for the arguments to the method, and collect the
            // signatures of the parameter types for the name and alternative names of
            // the lambda
            for (TypeBinding paramType : lambdaParameters) {
                type_t xlatedParamType = InternalASTEmitter.this.xlateType(paramType);
                paramTypes.push_back(xlatedParamType);
                paramTypeSignatures.add(InternalASTEmitter.this.getQualifiedTypeName(paramType));
            }

            String lambdaFuncParamSignatures = paramTypeSignatures.stream()
                    .collect(Collectors.joining(", "));
            // Example: class L, selector apply, parameter types "java.lang.String, int" and return
            // type boolean give "L.apply(java.lang.String, int)boolean".
            String mangledMethodName = mangledLambdaClassName + "." + String.valueOf(functionalInterfaceMethod.selector) +
                    "(" + lambdaFuncParamSignatures + ")" +
                    InternalASTEmitter.this.getQualifiedTypeName(lambdaMethod.returnType);
            vector_type_t exceptionSpecifications = vector_type_t.create();
            // A null thrownExceptions array yields an empty exception specification.
            if (lambdaMethod.thrownExceptions != null) {
                for (ReferenceBinding exception : lambdaMethod.thrownExceptions) {
                    exceptionSpecifications.push_back(InternalASTEmitter.this.xlateType(exception));
                }
            }

            function_type_t funcType = function_type_t.get_function(paramTypes, returnType,
                    InternalASTEmitter.this.xlateFunctionTypeFlags(false, false), new BitmapByte(),
                    null, PerInvocationInfo.getInvocInfo().getTypeCache());

            // Generate the fe_function_t
            lambdaFunc = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                    mangledMethodName, funcType, false, getAlternativeNames(lambdaFuncParamSignatures));
            InternalASTEmitter.this.tu.addFunction(lambdaFunc);
        }

        /**
         * Creates a constructor declaration for the lambda class.
         */
        private void generateCtorDecl() {
            // Generate parameters to constructor
            // Accept "this" for the anonymous class, the "this" object in case of lambdas
            // that need to access outer methods, and any outer local variables.
            vector_type_t paramTypesVector = vector_type_t.create();
            List<type_t> paramTypes = new ArrayList<>();
            constructorParameters = new ArrayList<parameter_t>();
            List<String> paramTypeSignatures = new ArrayList<String>();

            // Add "this" for anonymous class
            type_t wrapperType = lambdaClass.getDrarinexType();
            // The leading lambda instance type gets no signature entry, so the constructor name
            // lists only the captured values.
            paramTypes.add(wrapperType);
            if (!ownerMethodStatic) {
                // As the containing method is not static, the lambda function needs to be able
                // to make calls outside the lambda class. To do so, it needs access to a pointer
                // to the instance of the outer class that is calling it.
                // Thus, the first argument of the constructor is the wrapper class. We follow
                // this by the outer "this" pointer of the owning class
                type_t syntheticThisType = owningClass.getDrarinexType();
                // Its position right after the lambda instance must match the order of the fields
                // created in generateLambdaClassDecl.
                paramTypes.add(syntheticThisType);
                paramTypeSignatures.add(owningClass.getDrarinexTypeName());
            }

            // Add all the synthetic arguments for the outer local variable
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
                type_t argType = InternalASTEmitter.this.xlateType(arg.type);
                paramTypes.add(argType);
                paramTypeSignatures.add(InternalASTEmitter.this.getQualifiedTypeName(arg.type));
            }

            // Add the method reference receiver (if applicable)
            if (this.requiresMethodReferenceInstanceField()) {
                type_t argType = InternalASTEmitter.this
                        .typeGen.make_VM_ref(this.methodReferenceReceiverType);
                paramTypes.add(argType);
                paramTypeSignatures.add(this.methodReferenceReceiverType.get_name());
            }

            // Generate the funcdecl
            for (type_t paramType : paramTypes) {
                paramTypesVector.push_back(paramType);
            }
            type_t returnType = InternalASTEmitter.this.typeGen.get_void();
            function_type_t funcType = function_type_t.get_function(paramTypesVector, returnType,
                    InternalASTEmitter.this.xlateFunctionTypeFlags(false, false), new BitmapByte(),
                    null, PerInvocationInfo.getInvocInfo().getTypeCache());
            // Example: class L with parameter signatures ["Outer", "int"] gives "L.<init>(Outer,
            // int)void".
            String mangledCtorName = this.getLambdaConstructorName(mangledLambdaClassName, paramTypeSignatures);
            int declFlags = DeclFlags.DF_NONE;
            // The constructor is marked compiler-generated because it has no source counterpart.
            declFlags |= DeclFlags.DF_COMPILER_GENERATED;

            lambdaCtor = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                    mangledCtorName, funcType, true, null);

            // Create the constructor's parameters, the first being "this"
            for (int i = 0; i < paramTypes.size(); i++) {
                type_t paramType = paramTypes.get(i);
                constructorParameters.add(parameter_t.create(loc, DeclFlags.DF_NONE,
                        (i == 0) ? "this" : "arg" + i, paramType, lambdaCtor, i, null));
            }
        }

        /**
         * Defines the synthetic body of the constructor for the lambda class.
         *
         */
        private void generateCtorDefinition() {

            ArrayList<CtorInit> ctorInits = this.generateLambdaCtorInits();
            lambdaCtor.setInits(ctorInits);

            block_scope_t ctorScope = block_scope_t.create(lambdaCtor, null, false, false);

            ArrayList<Statement> stmts = new ArrayList<Statement>();

            // The body is empty; all field setup is done by the inits set just above.
            S_compound body = S_compound.create(loc, stmts, ctorScope);

            // The body is an empty compound statement
            lambdaCtor.setBody(body);
        }

        /**
         * Initializes the lambda class fields by assigning field references to the corresponding
         * parameters to the lambda ctor as the right hand side of a ctor init.
         *
         * @return The list of ctor inits for the lambda class fields.
         */
        private ArrayList<CtorInit> generateLambdaCtorInits() {
            ArrayList<CtorInit> inits = new ArrayList<>();
            // ignore the first parameter
            Iterator<parameter_t> paramIterator = constructorParameters
                    .subList(1, constructorParameters.size()).iterator();
            // Rejects a count mismatch only when at least one parameter follows the leading
            // "this". With no such parameter, the loop below fails on its first next() if any
            // field exists. Example: 3 parameters and 2 fields passes, but 4 parameters and 2
            // fields throws.
            if (constructorParameters.size() - 1 != lambdaClass.fields.size()
                    && paramIterator.hasNext()) {
                throw new IllegalStateException(
                        "There are more parameters to the lambda" + "constructor than expected");
            }
            // declare a ctor init for each non static field
            for (field_t field : lambdaClass.getAllNonStaticFields()) {
                // Parameters are consumed in order, one per non-static field. This relies on the
                // constructor parameter order (outer this, outer locals, receiver) matching the
                // order in which generateLambdaClassDecl added the fields.
                parameter_t param = paramIterator.next();
                if (param == null) {
                    throw new IllegalArgumentException("Encountered null parameter");
                } else {
                    E_variable var = E_variable.create(loc, param.getType(), param);
                    inits.add(MemberInit.create(loc, IN_expr.create(var), field,
                            MemberInitSyntacticForm.MISF_COMPILER_GENERATED));
                }
            }
            return inits;
        }

        /**
         * Get the constructor name of the lambda.
         *
         * @param lambdaClassName
         *            The lambda class name.
         * @param paramTypeSignatures
         *            A list of the signatures of the lambda parameters.
         * @return The constructor name of the lambda
         */
        private String getLambdaConstructorName(String lambdaClassName,
                List<String> paramTypeSignatures) {
            StringBuilder mangledCtorName = new StringBuilder();
            mangledCtorName.append(lambdaClassName).append(".<init>(");
            // Without parameters the name is "X.<init>()void". Otherwise the signatures are joined
            // with ", ", the same as Collectors.joining would produce.
            if (!paramTypeSignatures.isEmpty()) {
                mangledCtorName.append(paramTypeSignatures.get(0));
                List<String> remainingTypeSignatures = paramTypeSignatures.subList(1,
                        paramTypeSignatures.size());
                for (String paramTypeSignature : remainingTypeSignatures) {
                    mangledCtorName.append(", ").append(paramTypeSignature);
                }
            }
            mangledCtorName.append(")").append("void");

            return mangledCtorName.toString();
        }

        /**
         * Synthesize a semantically equivalent function body for method references.
         *
         * @return The method reference's synthetic body.
         */
        private S_compound generateMethodReferenceSyntheticBody() {
            // for the function's scope
            InternalASTEmitter.this.currentMethod.createScope(false, false);
            try {
                // For arrays, don't bother creating a method because there isn't an easy mapping
                // to a method
                // that we can reuse here.
                MethodInfo methodReference = null;
                if (!this.methodReferenceIsArrayConstructorRef) {
                    methodReference = InternalASTEmitter.this.getMethodInfo(lambdaMethod);
                    // Methods invoked on an array type are added to the unit here so the synthetic
                    // call has a function to refer to.
                    if (this.methodReferenceReceiverType.is_java_array()) {
                        InternalASTEmitter.this.tu.addFunction(methodReference.drarinexFunc);
                    }
                }

                ArrayList<Expression> xlatedArgs = new ArrayList<>();
                // first, add the `receiver` of the method reference: the leading parameter
                // for an unbound method reference, otherwise the captured receiver field
                // of the lambda class
                boolean isStatic = lambdaMethod.isStatic();
                // this arg num tracks the index of the next synthetic parameter that will be added
                // to the synthetic function that we call
                int paramNum = 1;
                // For a constructor reference the right-hand test is never evaluated, so
                // methodReference may be null there. Otherwise getMethodInfo must have returned a
                // value, since it is dereferenced here.
                if (!this.methodReferenceIsConstructorRef && !methodReference.isStatic()) {
                    Expression receiver;
                    if (this.isUnboundMethodReference()) {
                        // get the nth parameter and create a reference to it. The implicit
                        // receiver in an unbound method reference is ALWAYS the leading parameter
                        parameter_t receiverParam = InternalASTEmitter.this.currentMethod.parameters
                                .get("arg" + paramNum++);
                        receiver = E_variable.create(loc, receiverParam.getType(), receiverParam);
                    } else {
                        // create a reference to the classfield which holds the receiver of the
                        // method call
                        receiver = InternalASTEmitter.this.createSingleNameFieldReference(loc,
                                this.methodReferenceReceiverName, InternalASTEmitter.this.currentClass);
                    }
                    xlatedArgs.add(receiver);
                }

                // add each of the arguments to the new arg array
                for (int i = 0; i < lambdaMethod.parameters.length; i++) {
                    // paramNum continues from the receiver. For an unbound reference to a
                    // one-argument method the names are "arg2" onward; otherwise they start at
                    // "arg1".
                    String lambdaFuncArgName = "arg" + paramNum++;
                    parameter_t param = InternalASTEmitter.this.currentMethod.parameters
                            .get(lambdaFuncArgName);
                    Expression arg = E_variable.create(loc, param.getType(), param);
                    xlatedArgs.add(arg);
                }

                // If the method reference is a constructor method reference, generate a synthetic
                // new expression, initialized with the array dimensions if it creates an array,
                // or with a constructor call otherwise.
                Expression returnExpression;
                if (this.methodReferenceIsConstructorRef) {
                    // Case 1: it's an array.
                    // Generate array dimensions from the arguments
                    FrontierAPISwig.Initializer o = this.methodReferenceIsArrayConstructorRef
                            ? IN_arrayDims.create(xlatedArgs)
                            :
                            // Case 2: it's a normal constructor.
                            // Generate a semantically equivalent IN_CTOR, that will
                            // be used as the initializer of the returned E_new expression
                            IN_ctor.create(methodReference.drarinexFunc,
                                    null, xlatedArgs, null);
                    returnExpression = InternalASTEmitter.this.createNewExpression(loc,
                            // the returnType is a pointer to the constructed class type
                            InternalASTEmitter.this.typeGen
                                    .make_VM_ref(this.methodReferenceReceiverType),
                            o, this.methodReferenceReceiverType,
                            PossiblyImplicit.PI_EXPLICIT);
                } else {
                    // case 3 it's a static, or instance method.
                    // All we need to do is generate an E_funCall expression.
                    Expression func = E_variable.create(loc, methodReference.drarinexFunc.get_type(),
                            methodReference.drarinexFunc);
                    E_funCall funCall = E_funCall.create(loc,
                            methodReference.drarinexFunc.get_return_type(), func, xlatedArgs);
                    // Instance calls are marked as virtual method calls; static calls are not.
                    funCall.setIsMethodCall(!isStatic);
                    funCall.setIsEmitTimeVirtual(!isStatic);
                    returnExpression = funCall;
                }

                // If the return type of the function is void, use the expression
                // as a statement, otherwise return that expression as a return value
                Statement statement;
                // A void result is emitted as an expression statement, because a return statement
                // cannot carry a value of void type.
                if (returnExpression.get_type_t().is_void()) {
                    statement = S_expr.create(loc, returnExpression);
                } else {
                    statement = S_return.create(loc, returnExpression);
                }
                ArrayList<Statement> statements = new ArrayList<>();
                statements.add(statement);
                return S_compound.create(loc, statements, InternalASTEmitter.this.currentMethod.getCurrentScope());
            } catch (Exception e) {
                throw e;
            } finally {
                // pop out function scope
                InternalASTEmitter.this.currentMethod.popScope();
            }
        }

        /**
         * Defines the synthetic body of the lambda class function.
         */
        private void generateLambdaFuncDefinition() {
            // Stash the class.
            ClassInfo saveCls = InternalASTEmitter.this.currentClass;
            MethodInfo saveMethod = InternalASTEmitter.this.currentMethod;
            InternalASTEmitter.this.currentClass = lambdaClass;
            InternalASTEmitter.this.currentMethod = new MethodInfo(lambdaFunc,
                    lambdaMethod.parameters, lambdaMethod.returnType, String.valueOf(functionalInterfaceMethod.selector), owningClass);
            // The method is registered under its mangled name before its body is generated.
            InternalASTEmitter.this.methodInfos.put(lambdaFunc.getName(),
                    InternalASTEmitter.this.currentMethod);

            // Add the parameters.
            // The first argument is the argument for the lambda class.
            InternalASTEmitter.this.currentMethod.addParameter(loc, "this", DeclFlags.DF_NONE,
                    lambdaClass.getDrarinexType(), null);
            int methodReferenceArgNum = 1;

            // If the lambda function being created is an unbound method reference,
            // (As defined above), then add an
            // instance of the receiver to the parameter list of the lambda function.
            // Note that that the ordering of this arg follows the ordering
            // in generateLambdaFuncDecl
            if (this.isUnboundMethodReference()) {
                InternalASTEmitter.this.currentMethod.addParameter(loc,
                        "arg" + methodReferenceArgNum++, DeclFlags.DF_NONE,
                        InternalASTEmitter.this.typeGen.make_VM_ref(this.methodReferenceReceiverType),
                        null);
            }
            for (int i = 0; i < lambdaParameters.size(); i++) {
                type_t type = InternalASTEmitter.this.xlateType(lambdaParameters.get(i));

                // Method references have no source arguments, so their parameters get positional
                // "arg" names that the synthetic body looks up. Lambdas keep their source names,
                // annotations and source locations.
                if (isMethodReference()) {
                    String name = "arg" + methodReferenceArgNum++;
                    InternalASTEmitter.this.currentMethod.addParameter(loc, name, DeclFlags.DF_NONE,
                            type, null);
                } else {
                    Argument param = lambdaFuncArgs[i];
                    String name = String.valueOf(param.name);
                    LocalVariableBinding binding = param.binding;
                    vector_annotation_t annotations = null;
                    int declarationFlags = InternalASTEmitter.this
                            .modifiersToDeclarationFlags(param.modifiers);
                    // Only parameters that carry annotations get DF_ANNOTATED and a translated
                    // annotation list; otherwise annotations stays null.
                    if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                        declarationFlags |= DeclFlags.DF_ANNOTATED;
                        annotations = InternalASTEmitter.this
                                .xlateAnnotationBindings(binding.getAnnotations());
                    }
                    EmitSourceRegion paramLoc = InternalASTEmitter.this.xlateLocation(param);
                    parameter_t covParam = InternalASTEmitter.this.currentMethod.addParameter(paramLoc, name,
                            declarationFlags, type, annotations);
                    InternalASTEmitter.this.addLocalXref(covParam, XrefVerb.DECLARE, InternalASTEmitter.this.currentMethod.drarinexFunc,
                            param);
                }
            }
            // Register the lambda method with the owning class.
            if (!isMethodReference()) {
                saveCls.addLambdaMethod(lambdaMethod, InternalASTEmitter.this.currentMethod);
            }

            // A failure while emitting the body is reported as recoverable. The declaration stays
            // in place and the saved context is still restored below.
            try {
                // Setting the actual body can throw an exception, in which
                // case we don't want any of the methods caches messed up.
                lambdaFunc.setBody(generateLambdaFuncDefinitionBody());
            } catch (Exception e) {
                // On any exception, continue with the declaration.
                String lambdaName = InternalASTEmitter.this.currentMethod.drarinexFunc.get_pretty_name();
                InternalASTEmitter.this.errorState
                        .handleRecoverableError(e, "Body of lambda '" + lambdaName + "'");
            }

            // Restore the saved class and method.
            InternalASTEmitter.this.currentMethod = saveMethod;
            InternalASTEmitter.this.currentClass = saveCls;
        }

    }

}
