// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_instanceof.
package FrontierAPISwig;

public class E_instanceof extends Expression {
    public static E_instanceof create(EmitSourceRegion loc, type_t type, Expression expr, type_t testedType) {
        return new E_instanceof().with("loc", loc, "type", type, "tested", testedType, "expr", expr);
    }
}
