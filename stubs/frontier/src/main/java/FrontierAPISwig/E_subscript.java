// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_subscript.
package FrontierAPISwig;

public class E_subscript extends Expression {
    public static E_subscript create(EmitSourceRegion loc, type_t type, Expression array, Expression index) {
        return new E_subscript().with("loc", loc, "type", type, "array", array, "index", index);
    }
}
