// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_return.
package FrontierAPISwig;

public class S_return extends Statement {
    public static S_return create(EmitSourceRegion loc, Expression expr) {
        return new S_return().with("loc", loc, "expr", expr);
    }
}
