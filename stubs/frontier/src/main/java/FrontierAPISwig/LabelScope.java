// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class LabelScope.
package FrontierAPISwig;

public final class LabelScope {
    public static final int LS_SCOPED = 0;
}
