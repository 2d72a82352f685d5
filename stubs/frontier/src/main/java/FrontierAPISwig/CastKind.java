// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class CastKind.
package FrontierAPISwig;

public final class CastKind {
    public static final int CK_IMPLICIT = 0;
    public static final int CK_EXPLICIT = 1;
    public static final int CK_CHECKED = 2;
    public static final int CK_CHECKED_SYNTHETIC = 3;
    public static final int CK_FROM_GENERICS = 4;
}
