// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_expr.
package FrontierAPISwig;

public class S_expr extends Statement {
    public static S_expr create(EmitSourceRegion loc, Expression expr) {
        return new S_expr().with("loc", loc, "expr", expr);
    }
}
