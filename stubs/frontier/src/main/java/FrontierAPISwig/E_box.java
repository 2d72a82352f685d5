// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_box.
package FrontierAPISwig;

public class E_box extends Expression {
    public static E_box create(EmitSourceRegion loc, type_t type, Expression expr, BoxData boxData) {
        return new E_box().with("loc", loc, "type", type, "expr", expr, "box", boxData);
    }
}
