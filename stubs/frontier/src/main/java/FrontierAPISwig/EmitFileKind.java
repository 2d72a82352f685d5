// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class EmitFileKind.
package FrontierAPISwig;

public final class EmitFileKind {
    public static final int EFK_SOURCE = 0;
}
