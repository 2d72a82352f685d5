// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_case.
package FrontierAPISwig;

public class S_case extends Statement {
    public static S_case create(EmitSourceRegion loc, Expression value) {
        return new S_case().with("loc", loc, "value", value);
    }

    public void setEnumOrdinal(int ordinal) {
        with("enum-ordinal", ordinal);
    }
}
