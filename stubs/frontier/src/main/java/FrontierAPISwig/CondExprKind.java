// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class CondExprKind.
package FrontierAPISwig;

public final class CondExprKind {
    public static final int CEK_TERNARY = 0;
}
