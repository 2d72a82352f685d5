// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class MemberInitSyntacticForm.
package FrontierAPISwig;

public final class MemberInitSyntacticForm {
    public static final int MISF_COMPILER_GENERATED = 0;
}
