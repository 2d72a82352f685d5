// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class CN_expr.
package FrontierAPISwig;

public class CN_expr extends Condition {
    public static CN_expr create(Expression expr) {
        return new CN_expr().with("expr", expr);
    }
}
