package com.drarinex.capture.javaswigast;

import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.E_arraylength;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.variable_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VariableBinding;

public class JackASTEmitter {
    boolean handleMissingTypes;
    ClassInfo currentClass;
    MethodInfo currentMethod;

    static class ExtendedEmitSourceRegion {
        EmitSourceRegion loc;
        int column;

        @Override
        public String toString() {
            return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
        }
    }

    private Expression xlateFieldReference(FieldReference fieldReference) {
        EmitSourceRegion loc = xlateLocation(fieldReference);
        FieldBinding binding = fieldReference.binding;
        if (handleMissingTypes && binding == null) {
            return createUnimplementedExpression(fieldReference);
        }

        type_t type = xlateType(fieldReference.resolvedType);                             // the type the caller expects
        Expression receiver = xlateExpression(fieldReference.receiver);

        // The array length pseudo-field has no declaring class or field record, so it must be
        // handled before the declaringClass lookups below.
        if (binding == ArrayBinding.ArrayLength) {
            return E_arraylength.create(loc, type, receiver);
        }

        if (handleMissingTypes && binding.declaringClass == null) {
            return createUnimplementedExpression(fieldReference);
        }
        ClassInfo ownerClass = getClassInfo(binding.declaringClass);
        
        // Inside a lambda body, field access is resolved against the class that declared the
        // lambda, not against the synthetic wrapper class being emitted.
        ClassInfo currentClass = currentMethod.isLambda() ? currentMethod.lambdaOwnerClass : this.currentClass; // handles captured lambda state

        if (fieldReference.receiver.isThis() && currentClass.isSubclassOf(ownerClass))              // "this" object, up-cast
          {
            receiver = E_cast.create(receiver.getLoc(), ownerClass.getDrarinexType(), receiver,
                                                            PossiblyImplicit.PI_EXPLICIT);
        } else if (fieldReference.receiver.isSuper() && ownerClass != currentClass.superClass) {  // super, not current direct superclass; up-cast
            // Cast up through the ancestor classes, stopping at the owner class
            ClassInfo classInfo = currentClass.superClass.superClass;
            // If ownerClass is never reached, the loop casts all the way to the root of the chain.
            while (classInfo != null) {
                receiver = E_cast.create(receiver.getLoc(), classInfo.getDrarinexType(), receiver, PossiblyImplicit.PI_EXPLICIT);
                if (classInfo == ownerClass)
                    break;
                classInfo = classInfo.superClass;
            }
        } else {
            // Any other receiver is cast to the owner class only when its static type differs,
            // e.g. a field inherited from a base class accessed through a subclass-typed
            // expression.
            ClassInfo cls = getClassInfo((ReferenceBinding)fieldReference.receiver.resolvedType);
            if (cls != ownerClass) {
                receiver = E_cast.create(receiver.getLoc(), ownerClass.getDrarinexType(), receiver, PossiblyImplicit.PI_EXPLICIT);
            }
        }
        // A static field is still reached through the receiver so that the receiver's side effects
        // stay in the expression; the comma keeps its evaluation while the value comes from the
        // global.
        if (binding.isStatic()) {
            // Convert a static field into an expression of comma, { receiver, static-var-variable }
            fe_global_variable_t staticField = getStaticField(binding);
            addXref(staticField, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);
            Expression staticFieldReference = E_variable.create(loc, staticField.getType(), staticField);
            Expression rv = E_binary.create(loc, type, receiver, BinaryOp.BIN_COMMA, staticFieldReference);
            // The comma is marked implicit because it has no counterpart in the source text.
            rv.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            return rv;
        }
        else {
            // Dereference the pointer-typed receiver, which has been cast to the owner class
            receiver = E_deref.create(receiver.getLoc(), receiver.getType().aspointer_type_tC().get_pointed_to(), receiver);
            field_t field = getField(binding);
            addXref(field, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);
            Expression result = E_fieldAcc.create(loc, field.get_type(), receiver, field);

            // Cast the field access to the expected type when the declared field type differs from it
            if (!drarinexTypesEqual(type, result.getType())
                && (!handleMissingTypes || fieldReference.resolvedType != null)
                && !fieldReference.resolvedType.isCapture())
                result = castExpression(type, result, CastKind.CK_FROM_GENERICS);

            return result;
        }
    }

    private boolean currentMethodIsLambdaInNonstaticContext() {
        return currentMethod.isLambda() && currentClass.isLambdaWrapperInNonstaticContext();
    }

    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass) {
        return createSingleNameFieldReference(loc, name, ownerClass, false);
    }

    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass, boolean forceImplicit) {

        field_t field = ownerClass.getField(name);
        if (field == null) {
            if (handleMissingTypes) {
                return createUnimplementedExpression(loc);
            }
            throw new IllegalStateException("Unable to find field " + name + " in class " + ownerClass.getName());
        }

        if (currentMethod == null)
            throw new IllegalStateException("Attempted to call createSingleNameFieldReference outside of method translation");

        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(loc);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());

        // Synthetic captured-variable fields ("val$...") and the outer-instance field ("this$0")
        // of the current class are accessed explicitly, since they never appear as written field
        // accesses.
        boolean accessInnerClassSyntheticFieldDirectly = (name.startsWith("val$") || name.equals("this$0")) &&
                ownerClass == currentClass;
        int isImplicit = PossiblyImplicit.PI_IMPLICIT;
        // Access is explicit when it goes through a lambda, another class, or a synthetic field,
        // unless the caller forces it to be implicit.
        if (!forceImplicit &&
            (currentMethod.isLambda() || ownerClass != currentClass || accessInnerClassSyntheticFieldDirectly ))
        {
            isImplicit = PossiblyImplicit.PI_EXPLICIT;
        }
        Expression thisDeref = E_deref.create(loc, currentClass.drarinexClass, thisVar);
        thisDeref.setIsImplicit(isImplicit);

        if (ownerClass != currentClass) {
            if (!currentMethod.isLambda()) {
                // Walks outward through the enclosing classes, following one "this$0" hop per
                // level until ownerClass is reached or a level inherits from it.
                for (ClassInfo classInfo : currentClass.getEnclosingClasses(true)) {
                    if (classInfo == ownerClass) {
                        break;
                    }
                    // A level that inherits from ownerClass ends the walk with a cast instead of a
                    // further "this$0" hop.
                    if (classInfo.isSubclassOf(ownerClass)) {
                        // In the case where ownerClass is a parent of the current class,
                        // we should be able to rely on normal field resolution for "this"
                        thisVar = E_cast.create(thisVar.getLoc(), ownerClass.getDrarinexType(), thisVar, PossiblyImplicit.PI_EXPLICIT);
                        thisDeref = E_deref.create(loc, ownerClass.drarinexClass, thisVar);
                        thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                        break;
                    }
                    field_t outerThis = classInfo.getField("this$0");
                    if (handleMissingTypes && outerThis == null) {
                        return createUnimplementedExpression(loc);
                    }
                    // Add the missing synthetic outer "this" field on demand
                    if (outerThis == null) {
                        classInfo.addSyntheticThisFieldForNestedClass();
                        outerThis = classInfo.getField("this$0");
                    }

                    thisVar = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);

                    // If we're going to deref this in the next iteration or exit here,
                    // we need to implicitly get ownerClass's synthetic this$0 field
                    boolean isOuterMostDeref = classInfo.enclosingClass == ownerClass;
                    isImplicit = (isOuterMostDeref && !name.equals("this$0")) ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT;
                    thisDeref = E_deref.create(loc, outerThis.get_type().aspointer_type_tC().get_pointed_to(), thisVar);
                    thisDeref.setIsImplicit(isImplicit);
                }
            }
            else {
                // Otherwise, we're referring to a field in an enclosing class from within a lambda.
                // thisVar (a captured "this" param of the lambda) should point to a wrapper class
                // that holds the outer class "this" object.
                //
                // Transform lambdaWrapper.__drarinex_captured_this().field into ownerClass.field


                field_t syntheticThisField = currentClass.getField("__drarinex_captured_this");
                Expression syntheticFieldAccess = E_fieldAcc.create(loc, syntheticThisField.get_type(), thisDeref, syntheticThisField);

                // When the field is inherited through any enclosing class of the lambda's owner,
                // the captured instance is cast to ownerClass so the field is visible.
                boolean fromSuperClass = currentMethod.lambdaOwnerClass.getEnclosingClasses(true).stream().anyMatch(classInfo -> classInfo.isSubclassOf(ownerClass));
                if (fromSuperClass) {
                    // If accessing a field from our superclass, we need to add a cast to be able to see it
                    syntheticFieldAccess = E_cast.create(loc, ownerClass.getDrarinexType(), syntheticFieldAccess, PossiblyImplicit.PI_EXPLICIT);
                }
                thisDeref = E_deref.create(loc, syntheticFieldAccess.getType().aspointer_type_tC().get_pointed_to(), syntheticFieldAccess);
                thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            }
        }
        return E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
    }

    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding) {
        return xlateSingleNameVariableBinding(loc, variableBinding, false, false, null);
    }

    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding,
        boolean forceImplicit, boolean isAssign, ExtendedEmitSourceRegion xrefLoc) {
        // An assignment target is recorded as a modification; every other reference is recorded as
        // a use.
        int xrefVerb = isAssign ? XrefVerb.MODIFY : XrefVerb.USE;
        String name = String.valueOf(variableBinding.name);
        boolean isNonStaticField = variableBinding instanceof FieldBinding && !((FieldBinding)variableBinding).isStatic();
        boolean isCapturedLocalVariable = isCapturedLocalVariable(variableBinding);
        // type id 11 is java.lang.String
        boolean isCapturedFromFinalLiteral =
            isCapturedLocalVariable && variableBinding.isFinal() && (!handleMissingTypes || variableBinding.type != null) &&
            (variableBinding.type.isPrimitiveType() || variableBinding.type.id == 11) && 
            variableBinding.constant() != Constant.NotAConstant;
        // With no current method, there is no "this" to read the field from, so its constant value
        // is used instead.
        boolean isFinalFieldReferencedFromAnnotation = variableBinding.isFinal() && isNonStaticField && currentMethod == null;
        if (isCapturedFromFinalLiteral || isFinalFieldReferencedFromAnnotation) {
            // A captured final constant, or a final field referenced outside a method,
            // is translated as its constant value.
            return xlateConstant(variableBinding.constant());
        }
        if (isNonStaticField || isCapturedLocalVariable) {
            ClassInfo declaringClass;
            if (isCapturedLocalVariable) {
                // Captured locals live as fields of the current class; outside lambdas the field
                // carries the "val$" prefix, e.g. local "x" becomes field "val$x".
                declaringClass = currentClass;

                boolean isNonLambdaCapturedLocal = !currentMethod.isLambda();
                if (isNonLambdaCapturedLocal)
                    name = "val$" + name;
            } else {
                FieldBinding fieldBinding = (FieldBinding) variableBinding;
                field_t field = getField(fieldBinding);
                if (xrefLoc != null)
                    addXref(field, xrefLoc, xrefVerb);
                declaringClass = getClassInfo(fieldBinding.declaringClass);
            }
            return createSingleNameFieldReference(loc, name, declaringClass, forceImplicit);
        } else {
            // A static field or a local variable / parameter.
            variable_t variable;
            // Static fields become globals and locals become local or parameter variables; both
            // are referenced directly without any "this".
            if (variableBinding instanceof FieldBinding) {
                variable = getStaticField((FieldBinding) variableBinding);
                if (xrefLoc != null)
                    addXref(variable, xrefLoc, xrefVerb);
            } else {
                variable = getLocalVariableOrParameter((LocalVariableBinding) variableBinding);
                if (xrefLoc != null)
                    addLocalXref((local_or_param_t)variable, xrefLoc, xrefVerb, currentMethod.drarinexFunc);
            }
            return E_variable.create(loc, variable.get_type(), variable);
        }
    }

    private Expression xlateQualifiedThisReference(QualifiedThisReference qualifiedThisReference) {
        EmitSourceRegion loc = xlateLocation(qualifiedThisReference);
        // In a lambda, any qualified "this" resolves to the captured outer instance.
        if (currentMethod.isLambda()) {
            return createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
        ClassInfo qualifiedClassInfo = getClassInfo((ReferenceBinding)qualifiedThisReference.qualification.resolvedType);
        if (qualifiedThisReference.isQualifiedSuper()) {
            type_t type;
            // For a qualified super, the cast target is the interface itself, the unchanged "this"
            // type in a non-static inner class, or the superclass otherwise.
            if (qualifiedThisReference.qualification.resolvedType.isInterface())
                type = qualifiedClassInfo.getDrarinexType();
            else if (currentClass.hasEnclosingClass() && !currentClass.isStatic())
                type = thisVar.getType();
            else
                type = qualifiedClassInfo.superClass.getDrarinexType();
            thisVar = E_cast.create(loc, type, thisVar, PossiblyImplicit.PI_EXPLICIT);

            // For interfaces, static nested classes and non-nested classes
            // the cast result is used directly.
            if (qualifiedThisReference.qualification.resolvedType.isInterface()
                || !currentClass.hasEnclosingClass() || currentClass.isStatic()) {
                return thisVar;
            }
        }

        // A qualification that names the current class needs no outer hops; a super qualification
        // only retypes the "this" variable.
        if (currentClass == qualifiedClassInfo) {
            if (qualifiedThisReference.isQualifiedSuper())
                thisVar.setType(qualifiedClassInfo.superClass.getDrarinexType());
            return thisVar;
        }

        processTypeRef(qualifiedThisReference.qualification);

        Expression thisDeref = E_deref.create(loc, thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
        field_t outerThis = currentClass.getField("this$0");
        if (handleMissingTypes && outerThis == null) {
            return createUnimplementedExpression(qualifiedThisReference);
        }
        Expression outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);

        // Each enclosing class between the current class and the qualified one adds one more deref
        // of its "this$0" field; for two levels out, that is this.this$0.this$0.
        for (ClassInfo classInfo : currentClass.getEnclosingClasses(false)) {
            if (classInfo == qualifiedClassInfo)
                break;

            thisDeref = E_deref.create(loc, classInfo.drarinexClass, outerThisFieldAccess);
            outerThis = classInfo.getField("this$0");
            if (handleMissingTypes && outerThis == null) {
                return createUnimplementedExpression(qualifiedThisReference);
            }
            outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);
        }
        // A qualified super retypes the final outer instance as its superclass instead of adding a
        // cast.
        if (qualifiedThisReference.isQualifiedSuper())
            outerThisFieldAccess.setType(qualifiedClassInfo.superClass.getDrarinexType());
        return outerThisFieldAccess;
    }

    private Expression xlateSingleNameReference(SingleNameReference singleNameReference) {
        ExtendedEmitSourceRegion eLoc = xlateLocationRemoveParenIfNecessary(singleNameReference, singleNameReference.token);
        // A VariableBinding means the name refers to a variable;
        // any other binding (like a type reference) is not translated
        Binding binding = singleNameReference.binding;
        // Only variable bindings are translated; any other binding becomes an unimplemented
        // expression, with a warning unless missing types are expected.
        if (!(binding instanceof VariableBinding)) {
            if (!handleMissingTypes)
                System.err.println("[WARNING] Unknown name: " + singleNameReference.toString());
            return createUnimplementedExpression(singleNameReference);
        }
        VariableBinding variableBinding = (VariableBinding) binding;

        return xlateSingleNameVariableBinding(eLoc.loc, variableBinding, false,
            isAssignedTo(singleNameReference), eLoc);
    }

    private Expression xlateThisReference(ThisReference thisReference) {
        if (thisReference instanceof QualifiedThisReference)
            return xlateQualifiedThisReference((QualifiedThisReference) thisReference);
        EmitSourceRegion loc = xlateLocation(thisReference);
        // An implicit "this" gets the unknown source region so it is not attributed to source
        // text.
        if (thisReference.isImplicitThis()) {
            // An implicit this has no source text of its own, so use the unknown region
            loc = EmitSourceRegion.getUnknownRegion();
        }

        if (currentMethod.isLambda()) {
            return createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
        }
        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(thisReference);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
        // A bare super reference is the "this" parameter cast to the direct superclass.
        if (thisReference.isSuper())
            thisVar = E_cast.create(loc, currentClass.superClass.getDrarinexType(), thisVar, PossiblyImplicit.PI_EXPLICIT);

        return thisVar;
    }
}
