// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_synchronized.
package FrontierAPISwig;

public class S_synchronized extends Statement {
    public static S_synchronized create(EmitSourceRegion loc, Expression lock, S_compound body) {
        return new S_synchronized().with("loc", loc, "lock", lock, "body", body);
    }
}
