// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_fieldAcc.
package FrontierAPISwig;

public class E_fieldAcc extends Expression {
    public static E_fieldAcc create(EmitSourceRegion loc, type_t type, Expression obj, field_t field) {
        return new E_fieldAcc().with("loc", loc, "type", type, "field", field, "obj", obj);
    }
}
