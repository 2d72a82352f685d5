// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_assert.
package FrontierAPISwig;

public class S_assert extends Statement {
    public static S_assert create(EmitSourceRegion loc, Expression cond, Expression message) {
        return new S_assert().with("loc", loc, "cond", cond, "message", message);
    }
}
