// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class PossiblyImplicit.
package FrontierAPISwig;

public final class PossiblyImplicit {
    public static final int PI_EXPLICIT = 0;
    public static final int PI_IMPLICIT = 1;
}
