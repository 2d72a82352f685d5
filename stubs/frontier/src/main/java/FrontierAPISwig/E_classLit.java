// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_classLit.
package FrontierAPISwig;

public class E_classLit extends Expression {
    public static E_classLit create(EmitSourceRegion loc, type_t type, type_t classType) {
        return new E_classLit().with("loc", loc, "type", type, "class", classType);
    }
}
