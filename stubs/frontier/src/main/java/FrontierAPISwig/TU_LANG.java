// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class TU_LANG.
package FrontierAPISwig;

public final class TU_LANG {
    public static final int TU_LANG_JAVA_SOURCE = 0;
}
