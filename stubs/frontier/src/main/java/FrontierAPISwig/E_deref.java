// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_deref.
package FrontierAPISwig;

public class E_deref extends Expression {
    public static E_deref create(EmitSourceRegion loc, type_t type, Expression pointer) {
        return new E_deref().with("loc", loc, "type", type, "pointer", pointer);
    }
}
