// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class UnaryOp.
package FrontierAPISwig;

public final class UnaryOp {
    public static final int UNY_PLUS = 0;
    public static final int UNY_MINUS = 1;
    public static final int UNY_NOT = 2;
    public static final int UNY_BITNOT = 3;
}
