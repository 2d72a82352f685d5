// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class DeclFlags.
package FrontierAPISwig;

public final class DeclFlags {
    public static final int DF_NONE = 0;
    public static final int DF_STATIC = 1;
    public static final int DF_FINAL = 2;
    public static final int DF_VIRTUAL = 4;
    public static final int DF_PURE_ABSTRACT = 8;
    public static final int DF_SYNCHRONIZED = 16;
    public static final int DF_TRANSIENT = 32;
    public static final int DF_JAVA_CS_VOLATILE = 64;
    public static final int DF_EXTERN_NATIVE = 128;
    public static final int DF_STRICTFP = 256;
    public static final int DF_BRIDGE_METHOD = 512;
    public static final int DF_COMPILER_GENERATED = 1024;
    public static final int DF_ANNOTATED = 2048;
    public static final int DF_MISSING = 4096;
}
