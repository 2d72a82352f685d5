// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class AccessKeyword.
package FrontierAPISwig;

public final class AccessKeyword {
    public static final int AK_PUBLIC = 0;
    public static final int AK_PROTECTED = 1;
    public static final int AK_PRIVATE = 2;
    public static final int AK_INTERNAL = 3;
}
