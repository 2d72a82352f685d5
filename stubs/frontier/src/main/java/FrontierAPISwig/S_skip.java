// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_skip.
package FrontierAPISwig;

public class S_skip extends Statement {
    public static S_skip create(EmitSourceRegion loc, int skipType) {
        return new S_skip().with("loc", loc, "kind", named(SkipType.class, skipType));
    }
}
