// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_compound.
package FrontierAPISwig;

public class S_compound extends Statement {
    public static S_compound create(EmitSourceRegion loc, java.util.ArrayList<Statement> stmts, block_scope_t scope) {
        return new S_compound().with("loc", loc, "stmts", stmts);
    }
}
