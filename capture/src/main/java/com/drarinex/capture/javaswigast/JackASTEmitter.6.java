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
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

public class JackASTEmitter
{

    ErrorState errorState;

    // Translation unit being dumped:
    TranslationUnit tu;
    TypeGen typeGen;
    // Current class being translated.
    ClassInfo currentClass;
    MethodInfo currentMethod;

    Map<String, fe_class_type_t> classes;
    // Additional info on the translated classes, by name
    Map<String, ClassInfo> classInfos;
    Map<String, MethodInfo> methodInfos;

    private class LambdaCreator {
        private EmitSourceRegion loc;
        private String mangledLambdaClassName;
        private String ownerMethodSelectorName;
        private boolean ownerMethodStatic;
        private MethodBinding lambdaMethod;
        private MethodBinding functionalInterfaceMethod;
        private List<TypeBinding> lambdaParameters;
        private Argument[] lambdaFuncArgs;
        private fe_class_type_t methodReferenceReceiverType;
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
        private boolean methodReferenceIsConstructorRef;
        private boolean methodReferenceIsArrayConstructorRef;
        private String methodReferenceReceiverName;
        private SyntheticArgumentBinding[] outerLocalVariables;
        private fe_class_type_t functionalInterface;
        private ClassInfo owningClass;
        private ClassInfo lambdaClass;
        private fe_function_t lambdaFunc;
        private fe_function_t lambdaCtor;
        private int instance;
        private List<parameter_t> constructorParameters;

        /*
         * Here's how the name is derived:
         *   <ClassName>.<OwnerMethodName>_<ParamType>.../<gen><FunctionalInterfaceName>_instance_<id>
         * The owner method part is left out when the current method already has a lambda owner class.
         */
        private void initializeLambdaClassName() {
            StringBuilder className = new StringBuilder();

            className.append(currentClass.getName());

            // When the current method itself belongs to a lambda owner class, the owner method
            // part is left out, giving names like Outer/<gen>Runnable_instance_2.
            if (currentMethod.lambdaOwnerClass == null)
            {
                className.append(".");

                // "<init>" is the selector of a constructor; the class source name is used in its
                // place.
                if (ownerMethodSelectorName.equals("<init>"))
                    className.append(currentClass.sourceName);  // Use the java name of the constructor method, not the fake qname
                else
                    className.append(ownerMethodSelectorName);

                // Parameter types keep overloads of the same owner method apart, e.g.
                // Outer.run_int/<gen>... versus Outer.run_java.lang.String/<gen>...
                for (TypeBinding paramType : currentMethod.paramTypes) {
                    className.append("_");
                    className.append(getQualifiedTypeName(paramType));
                }
            }

            className.append("/<gen>");
            className.append(functionalInterface.get_name());
            className.append("_instance_");
            // The instance number keeps several lambdas for the same interface within one method
            // from colliding.
            className.append(instance);

            this.mangledLambdaClassName = className.toString();
        }

        private void generateLambdaClassDecl() {
            // Create a class for it
            fe_class_type_t clazz = JackASTEmitter.this.getClass(mangledLambdaClassName, loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC);

            // Add the interface
            clazz.addSimpleParent(functionalInterface.asclass_or_instantiation_ptr());
            // And object
            clazz.addSimpleParent(getJavaLangObject().asclass_or_instantiation_ptr());

            ClassInfo lambdaInfo = new ClassInfo(clazz);
            lambdaInfo.setEnclosingClass(owningClass);
            classInfos.put(mangledLambdaClassName, lambdaInfo);

            // Add a synthetic field to keep track of the enclosing 'this'
            if (!ownerMethodStatic)
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC, "__drarinex_captured_this", owningClass.getDrarinexType());

            // Now add other captured args, taken in reverse order.
            List<SyntheticArgumentBinding> reversedOuterLocalVars =  Arrays.asList(outerLocalVariables);
            // Arrays.asList gives a view, not a reversed copy; iterating from the end with
            // previous() is what yields the reverse order.
            ListIterator<SyntheticArgumentBinding> sArgIter = reversedOuterLocalVars.listIterator(reversedOuterLocalVars.size());
            while (sArgIter.hasPrevious())
            {
                SyntheticArgumentBinding arg = sArgIter.previous();
                if (arg.type != null)
                {
                    // We skip arguments whose name starts with a 'this$', signifying a synthetic
                    // this argument.
                    if (String.valueOf(arg.actualOuterLocalVariable.name).startsWith("this$")) continue;

                    type_t argType = xlateType(arg.type);
                    lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC, String.valueOf(arg.actualOuterLocalVariable.name), argType);
                    lambdaInfo.addOuterLocalVar(arg);
                }
                else
                    throw new IllegalStateException("null type for outerlocal");
            }

            // Only a bound, non-static, non-constructor method reference stores its receiver;
            // generateCtorDecl adds the matching constructor parameter under the same condition,
            // keeping fields and parameters aligned.
            if (requiresMethodReferenceInstanceField())
            {
                lambdaInfo.addField(EmitSourceRegion.getUnknownRegion(),
                                    DeclFlags.DF_NONE,
                                    AccessKeyword.AK_PUBLIC,
                                    methodReferenceReceiverName,
                                    typeGen.make_VM_ref(methodReferenceReceiverType));
            }

            // Registered only after all fields are added, so lookups by name see the complete
            // class.
            this.classes.put(mangledLambdaClassName, clazz);
            tu.makeClassDefinition(clazz);
            lambdaClass = lambdaInfo;
        }

        private alternative_names_t getAlternativeNames(String lambdaFuncParamSignatures)
        {
            alternative_names_t names = alternative_names_t.create();
            names.setSimpleName(getSimpleName());
            names.setSearchName(getSearchName());
            names.setListingName(getListingName());
            names.setDisplayName(getDisplayName(lambdaFuncParamSignatures));
            names.setHtmlDisplayName(getHTMLDisplayName(lambdaFuncParamSignatures));

            return names;
        }

        private String generateAlternativeNamesPreamble()
        {
            StringBuilder builder = new StringBuilder();
            // Example listing name: "<lambda implementing Runnable>.run".
            builder.append(isMethodReference() ? "<method reference" : "<lambda");
            builder.append(" implementing ");
            builder.append(functionalInterface.get_name());
            builder.append(">.");

            return builder.toString();
        }

        private String getSimpleName()
        {
            return String.valueOf(functionalInterfaceMethod.selector);
        }

        private String getSearchName()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(functionalInterface.get_name());
            builder.append(".");
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        private String getListingName()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        private String getDisplayName(String lambdaFuncParamSignatures)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));
            builder.append("(");
            builder.append(lambdaFuncParamSignatures);
            builder.append(")");

            return builder.toString();
        }

        private String getSpan(String className, String body)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("<span class=\"");
            builder.append(className);
            builder.append("\">");
            builder.append(body);
            builder.append("</span>");

            return builder.toString();
        }

        private String getHTMLDisplayName(String lambdaFuncParamSignatures)
        {
            StringBuilder builder = new StringBuilder();

            if (isMethodReference())
                builder.append("&ltmethod reference implementing ");
            else
                builder.append("&ltlambda implementing ");

            builder.append(getSpan("func-container", functionalInterface.get_name()));
            builder.append("&gt.");
            builder.append(getSpan("func-name", String.valueOf(functionalInterfaceMethod.selector)));
            builder.append("(");

            // An empty argument list yields "()" with no empty span inside.
            if (!lambdaFuncParamSignatures.isEmpty())
                builder.append(getSpan("func-args", lambdaFuncParamSignatures));

            builder.append(")");

            return builder.toString();
        }

        private boolean requiresMethodReferenceInstanceField()
        {
            return isMethodReference() &&
                   !lambdaMethod.isStatic() &&          // static refs never have receivers
                   !methodReferenceIsConstructorRef &&  // c'tor refs never have receivers
                   !isUnboundMethodReference();         // unbound refs get the receiver as a parameter
        }

        /**
         * An unbound reference such as String::length has a type on its left side and takes the
         * receiver as its first argument; static, constructor and array constructor references
         * also have a type on the left but take no receiver.
         */
        private boolean isUnboundMethodReference()
        {
            return isMethodReference() &&
                   methodReferenceLHS.isTypeReference() &&          // only unbound refs have a type on the LHS
                   !methodReferenceIsArrayConstructorRef &&         // array ctor refs have type LHS as well but they shouldn't be treated as unbound method refs
                   !methodReferenceIsConstructorRef &&              // likewise refs
                   !lambdaMethod.isStatic();
        }

        private void generateLambdaFuncDecl() {
            int declFlags = DeclFlags.DF_NONE;
            // all lambda methods are virtual
            declFlags |= DeclFlags.DF_VIRTUAL;
            // and final:
            declFlags |= DeclFlags.DF_FINAL;
            type_t returnType = xlateType(lambdaMethod.returnType);
            // we know that lambda methods are non-vararg:
            vector_type_t paramTypes = vector_type_t.create();
            ArrayList<String> paramTypeSignatures = new ArrayList<>();
            // the lambda class's 'this' type:
            paramTypes.push_back(lambdaClass.getDrarinexType());

            if (isUnboundMethodReference())
            {
                // For an unbound reference such as Foo::f, the receiver of type Foo
                // is passed as the first parameter after 'this'.
                paramTypes.push_back(typeGen.make_VM_ref(methodReferenceReceiverType));
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            for (TypeBinding paramType : lambdaParameters) {
                type_t xlatedParamType = xlateType(paramType);
                paramTypes.push_back(xlatedParamType);
                paramTypeSignatures.add(getQualifiedTypeName(paramType));
            }

            String lambdaFuncParamSignatures = paramTypeSignatures.stream().collect(Collectors.joining(", "));
            // Example: Outer.run/<gen>Function_instance_0.apply(java.lang.Object)java.lang.Object.
            String mangledMethodName = mangledLambdaClassName + "." + String.valueOf(functionalInterfaceMethod.selector)
                            + "(" + lambdaFuncParamSignatures + ")" + getQualifiedTypeName(lambdaMethod.returnType);

            vector_type_t exceptionSpecifications = vector_type_t.create();
            // thrownExceptions may be null, and then no exception types are collected.
            if (lambdaMethod.thrownExceptions != null) {
                for (ReferenceBinding exception : lambdaMethod.thrownExceptions) {
                    exceptionSpecifications.push_back(xlateType(exception));
                }
            }

            function_type_t funcType = function_type_t.get_function(paramTypes, returnType,
                xlateFunctionTypeFlags(false, false), new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());

            // now add this method decl to the drarinex ast model:
            lambdaFunc = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                mangledMethodName, funcType, false, getAlternativeNames(lambdaFuncParamSignatures));
            tu.addFunction(lambdaFunc);
        }

        private void generateCtorDecl()
        {
            vector_type_t paramTypesVector = vector_type_t.create();
            List<type_t> paramTypes = new ArrayList<>();
            this.constructorParameters = new ArrayList<parameter_t>();
            List<String> paramTypeSignatures = new ArrayList<>();

            /* the lambda object is the first parameter, followed by the enclosing
             * 'this' if the owner method is not static:
             */
            type_t wrapperType = lambdaClass.getDrarinexType();
            // The wrapper type has no signature entry, so the constructor name lists only the
            // captured values.
            paramTypes.add(wrapperType);

            if (!ownerMethodStatic) {
                type_t syntheticThisType = owningClass.getDrarinexType();
                paramTypes.add(syntheticThisType);
                paramTypeSignatures.add(owningClass.getDrarinexTypeName());
            }

            /* capture outer local vars lexically scoped by the function in which
             * the lambda is declared:
             */
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars)
            {
                type_t argType = xlateType(arg.type);
                paramTypes.add(argType);
                paramTypeSignatures.add(getQualifiedTypeName(arg.type));
            }

            if (requiresMethodReferenceInstanceField()) {
                type_t argType = typeGen.make_VM_ref(methodReferenceReceiverType);
                paramTypes.add(argType);
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            for (type_t paramType : paramTypes)
                paramTypesVector.push_back(paramType);

            // Constructors return void
            type_t returnType = typeGen.get_void();

            // A Java constructor is a lot like a regular function, although having different properties;
            // we can represent it using a fe_function_t with a special (compiler-generated) attribute
            function_type_t funcType = function_type_t.get_function(paramTypesVector, returnType, xlateFunctionTypeFlags(false, false), new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());

            String mangledCtorName = getLambdaConstructorName(mangledLambdaClassName, paramTypeSignatures);
            int declFlags = DeclFlags.DF_NONE;
            declFlags |= DeclFlags.DF_COMPILER_GENERATED;
            lambdaCtor = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC, mangledCtorName, funcType, true, null);

            // Parameter names are "this", "arg1", "arg2" and so on, by index;
            // generateLambdaCtorInits relies on index 0 being the lambda object.
            for (int i = 0; i < paramTypes.size(); ++i)
            {
                type_t paramType = paramTypes.get(i);
                this.constructorParameters.add(parameter_t.create(loc, DeclFlags.DF_NONE, i == 0 ? "this" : "arg" + i, paramType, lambdaCtor, i, null));
            }
        }

        private void generateCtorDefinition() {
            /* Synthetic constructor: the captured fields are initialized from the
             * constructor parameters, and the body itself is empty.
             */
            ArrayList<CtorInit> ctorInits = generateLambdaCtorInits();
            lambdaCtor.setInits(ctorInits);

            block_scope_t ctorScope = block_scope_t.create(lambdaCtor, null, false, false);
            ArrayList<Statement> stmts = new ArrayList<>();
            S_compound body = S_compound.create(loc, stmts, ctorScope);
            lambdaCtor.setBody(body);
        }

        private ArrayList<CtorInit> generateLambdaCtorInits() {
            ArrayList<CtorInit> inits = new ArrayList<>();
            // Skips element 0 (the lambda object itself), so the iterator walks only the arguments
            // that feed captured fields, in declaration order.
            Iterator<parameter_t> paramIterator = this.constructorParameters.subList(1, this.constructorParameters.size()).iterator();

            // The parameter count after 'this' must match the field count; otherwise fields and
            // arguments would be paired out of order. The hasNext test means that when there are
            // no arguments at all, this check does not throw.
            if ((this.constructorParameters.size() - 1 != this.lambdaClass.fields.size()) && paramIterator.hasNext()) {
                throw new IllegalStateException("There are more parameters to the lambdaconstructor than expected");
            }

            // Fields are paired with parameters positionally, so field order must equal the order
            // generateCtorDecl pushed types: captured this, captured locals, then the method
            // reference receiver. next() throws if fields outnumber parameters.
            for (field_t field : this.lambdaClass.getAllNonStaticFields()) {
                parameter_t param = paramIterator.next();
                if (param != null) {
                    E_variable var = E_variable.create(loc, param.getType(), param);
                    inits.add(MemberInit.create(loc, IN_expr.create(var), field,
                                                MemberInitSyntacticForm.MISF_COMPILER_GENERATED));
                } else {
                    throw new IllegalArgumentException("Encountered null parameter");
                }
            }
            return inits;
        }


        private String getLambdaConstructorName(String lambdaClassName, List<String> paramTypeSignatures) {
            StringBuilder mangledCtorName = new StringBuilder();
            mangledCtorName.append(lambdaClassName);
            mangledCtorName.append(".<init>(");

            // Example: two signatures "Outer" and "int" give Owner.<init>(Outer, int)void, and
            // none give Owner.<init>()void.
            if (!paramTypeSignatures.isEmpty()) {
                mangledCtorName.append(paramTypeSignatures.get(0));
                List<String> remainingTypeSignatures = paramTypeSignatures.subList(1, paramTypeSignatures.size());

                for (String paramTypeSignature : remainingTypeSignatures) {
                    mangledCtorName.append(", ");
                    mangledCtorName.append(paramTypeSignature);
                }
            }

            mangledCtorName.append(")");
            mangledCtorName.append("void");

            return mangledCtorName.toString();
        }

        private S_compound generateMethodReferenceSyntheticBody()
        {
            // scope for the synthetic body:
            currentMethod.createScope(false, false);

            try
            {

            // The body forwards the call to the referenced method:
            MethodInfo methodReference = null;

            // An array constructor reference has no constructor function to look up, so
            // methodReference stays null on that path.
            if (!methodReferenceIsArrayConstructorRef)
            {
                methodReference = getMethodInfo(lambdaMethod);
                // A referenced method on an array receiver is added to the unit here, since it may
                // not otherwise be emitted.
                if (methodReferenceReceiverType.is_java_array())
                    tu.addFunction(methodReference.drarinexFunc);
            }

            ArrayList<Expression> xlatedArgs = new ArrayList<>();
            boolean isStatic = lambdaMethod.isStatic();
            // Numbering begins at 1 and must follow the "arg" names given in
            // generateLambdaFuncDefinition, where the unbound receiver takes arg1.
            int paramNum = 1;

            // now generate and add the receiver object if needed
            if (!methodReferenceIsConstructorRef && !methodReference.isStatic())
            {
                Expression receiver;
                if (isUnboundMethodReference())
                {
                    // Use the first parameter after 'this' as the receiver
                    parameter_t receiverParam = currentMethod.parameters.get("arg" + paramNum++);
                    receiver = E_variable.create(loc, receiverParam.getType(), receiverParam);
                }
                else
                    receiver = createSingleNameFieldReference(loc, methodReferenceReceiverName, currentClass);

                xlatedArgs.add(receiver);
            }

            // One argument is forwarded for each parameter of the referenced method, looked up by
            // name among the lambda parameters.
            for (int i = 0; i < lambdaMethod.parameters.length; i++)
            {
                String lambdaFuncArgName = "arg" + paramNum++;

                parameter_t param = currentMethod.parameters.get(lambdaFuncArgName);
                Expression arg = E_variable.create(loc, param.getType(), param);
                xlatedArgs.add(arg);
            }

            Expression returnExpression;
            if (methodReferenceIsConstructorRef)
            {
                FrontierAPISwig.Initializer o;

                if (methodReferenceIsArrayConstructorRef)
                    o = IN_arrayDims.create(xlatedArgs);
                else
                    o = IN_ctor.create(methodReference.drarinexFunc, null, xlatedArgs, null);

                returnExpression = createNewExpression(loc, typeGen.make_VM_ref(methodReferenceReceiverType), o, methodReferenceReceiverType, PossiblyImplicit.PI_EXPLICIT);
            }
            else
            {
                // call the referenced method through a plain E_variable
                Expression func = E_variable.create(loc, methodReference.drarinexFunc.get_type(), methodReference.drarinexFunc);
                E_funCall funCall = E_funCall.create(loc, methodReference.drarinexFunc.get_return_type(), func, xlatedArgs);
                funCall.setIsMethodCall(!isStatic);
                funCall.setIsEmitTimeVirtual(!isStatic);  // Java's default is virtual dispatch
                returnExpression = funCall;
            }

            Statement s;
            // A void call cannot be returned, so it becomes an expression statement.
            if(returnExpression.get_type_t().is_void()) {
                s = S_expr.create(loc, returnExpression);
            } else {
                s = S_return.create(loc, returnExpression);
            }

            ArrayList<Statement> statements = new ArrayList<>();
            statements.add(s);
            return S_compound.create(loc, statements, currentMethod.getCurrentScope());

            } catch (Exception e) {
                throw e;
            }
            finally
            {
                currentMethod.popScope();
            }
        }

        /**
         * currentClass and currentMethod are swapped for the lambda and restored at the end; an
         * exception that escapes outside the guarded body would leave them swapped.
         */
        private void generateLambdaFuncDefinition() {
            // Save the current state while the lambda function is defined:
            ClassInfo saveCls = currentClass;
            MethodInfo saveMethod = currentMethod;

            // we'll use a synthetic "class" to hold the lambda method:
            currentClass = lambdaClass;

            // now construct the method info for the lambda function:
            currentMethod = new MethodInfo(lambdaFunc, lambdaMethod.parameters,
                                           lambdaMethod.returnType,
                                           String.valueOf(functionalInterfaceMethod.selector),
                                           owningClass);
            // Registered under the function name so later lookups find this method info.
            methodInfos.put(lambdaFunc.getName(), currentMethod);

            // "this" comes first: it is the lambda object itself:
            currentMethod.addParameter(loc, "this", DeclFlags.DF_NONE, lambdaClass.getDrarinexType(), null);

            int methodReferenceArgNum = 1;

            if (isUnboundMethodReference())
            {
                // For unbound method references, we need to push on a parameter that
                // represents the instance of class this method is called from
                currentMethod.addParameter(loc, "arg" + methodReferenceArgNum++, DeclFlags.DF_NONE,
                                           typeGen.make_VM_ref(methodReferenceReceiverType), null);
            }

            for (int i = 0; i < lambdaParameters.size(); i++)
            {
                type_t type = xlateType(lambdaParameters.get(i));

                // Method reference parameters have no source arguments, so they get positional
                // "arg" names; these must match the names looked up in
                // generateMethodReferenceSyntheticBody.
                if(isMethodReference())
                {
                    String name = "arg" + methodReferenceArgNum++;
                    currentMethod.addParameter(loc, name, DeclFlags.DF_NONE, type, null);

                }
                else
                {
                    Argument param = lambdaFuncArgs[i];
                    String name = String.valueOf(param.name);
                    LocalVariableBinding binding = param.binding;
                    vector_annotation_t annotations = null;

                    int declarationFlags = modifiersToDeclarationFlags(param.modifiers);

                    // Annotations are translated only when the binding has some, and the parameter
                    // is then flagged as annotated.
                    if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                        declarationFlags |= DeclFlags.DF_ANNOTATED;
                        annotations = xlateAnnotationBindings(binding.getAnnotations());
                    }

                    EmitSourceRegion paramLoc = xlateLocation(param);
                    parameter_t covParam = currentMethod.addParameter(paramLoc, name, declarationFlags, type, annotations);

                    addLocalXref(covParam, XrefVerb.DECLARE, currentMethod.drarinexFunc, param);
                }
            }
            // Only real lambdas are recorded on the enclosing class; method references have no
            // source body.
            if(!isMethodReference())
            {
                saveCls.addLambdaMethod(lambdaMethod, currentMethod);
            }

            // Generate the body; errors in it are recoverable.
            try
            {
                // A failure in the body is reported and the lambda is left without a body, so
                // translation of the rest continues.
                lambdaFunc.setBody(generateLambdaFuncDefinitionBody());
            } catch (Exception e) {
                String lambdaName = currentMethod.drarinexFunc.get_pretty_name();
                errorState.handleRecoverableError(e, "Body of lambda '" + lambdaName + "'");
            }
            // and restore what we had:
            currentMethod = saveMethod;
            currentClass = saveCls;
        }
    }

}
