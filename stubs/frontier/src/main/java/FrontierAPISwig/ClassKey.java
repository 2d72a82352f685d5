// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class ClassKey.
package FrontierAPISwig;

public final class ClassKey {
    public static final int CK_CLASS = 0;
    public static final int CK_INTERFACE = 1;
    public static final int CK_ENUM = 2;
    public static final int CK_ANNOTATION = 3;
    public static final int CK_ARRAY = 4;
}
