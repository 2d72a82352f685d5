// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class BoxKind.
package FrontierAPISwig;

public final class BoxKind {
    public static final int BK_BOX = 0;
    public static final int BK_UNBOX = 1;
    public static final int BK_BOXED_SIDE_EFFECT = 2;
}
