// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_default.
package FrontierAPISwig;

public class S_default extends Statement {
    public static S_default create(EmitSourceRegion loc) {
        return new S_default().with("loc", loc);
    }
}
