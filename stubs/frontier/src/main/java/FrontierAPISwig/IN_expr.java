// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_expr.
package FrontierAPISwig;

public class IN_expr extends Initializer {
    public static IN_expr create(Expression expr) {
        return new IN_expr().with("expr", expr);
    }
}
