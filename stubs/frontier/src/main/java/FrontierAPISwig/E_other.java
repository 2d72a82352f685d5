// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_other.
package FrontierAPISwig;

public class E_other extends Expression {
    public static E_other createc(EmitSourceRegion loc, type_t type, String label, java.util.ArrayList<Expression> subExprs) {
        return new E_other().with("loc", loc, "type", type, "label", label, "sub", subExprs);
    }
}
