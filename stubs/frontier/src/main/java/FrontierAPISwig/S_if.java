// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_if.
package FrontierAPISwig;

public class S_if extends Statement {
    public static S_if create(EmitSourceRegion loc, Condition cond, Statement thenStmt, Statement elseStmt) {
        return new S_if().with("loc", loc, "cond", cond, "then", thenStmt, "else", elseStmt);
    }
}
