// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class PerInvocationInfo.
package FrontierAPISwig;

public class PerInvocationInfo {
    private static PerInvocationInfo current;

    /** Every translation unit created since this invocation began. */
    final java.util.List<TranslationUnit> units = new java.util.ArrayList<>();
    private final TypeGen typeGen = new TypeGen();
    boolean enableXrefs = true;

    public static void create(int lang) {
        current = new PerInvocationInfo();
    }

    public static PerInvocationInfo getInvocInfo() {
        return current;
    }

    public void setEnableXrefs(boolean enableXrefs) {
        this.enableXrefs = enableXrefs;
    }

    public TypeGen getTypeGen() {
        return typeGen;
    }

    /** The types made in this invocation (the stand-in's type cache is its TypeGen). */
    public TypeGen getTypeCache() {
        return typeGen;
    }
}
