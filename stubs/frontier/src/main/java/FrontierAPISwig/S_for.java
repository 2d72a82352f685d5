// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_for.
package FrontierAPISwig;

public class S_for extends Statement {
    public static S_for create(EmitSourceRegion loc, Statement init, Condition cond, Statement after, Statement body, block_scope_t scope) {
        return new S_for().with("loc", loc, "init", init, "cond", cond, "after", after, "body", body);
    }
}
