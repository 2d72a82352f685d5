// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_arraylength.
package FrontierAPISwig;

public class E_arraylength extends Expression {
    public static E_arraylength create(EmitSourceRegion loc, type_t type, Expression array) {
        return new E_arraylength().with("loc", loc, "type", type, "array", array);
    }
}
