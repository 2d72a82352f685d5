// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class SkipType.
package FrontierAPISwig;

public final class SkipType {
    public static final int ST_EMPTY = 0;
    public static final int ST_PLACEHOLDER = 1;
}
