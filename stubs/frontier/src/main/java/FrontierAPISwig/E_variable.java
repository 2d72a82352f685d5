// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_variable.
package FrontierAPISwig;

public class E_variable extends Expression {
    public static E_variable create(EmitSourceRegion loc, type_t type, symbol_t var) {
        return new E_variable().with("loc", loc, "type", type, "var", var);
    }
}
