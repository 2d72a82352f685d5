// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class EmitFileOrigin.
package FrontierAPISwig;

public final class EmitFileOrigin {
    public static final int EFO_USER = 0;
}
