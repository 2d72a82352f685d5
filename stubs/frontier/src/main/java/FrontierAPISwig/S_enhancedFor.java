// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_enhancedFor.
package FrontierAPISwig;

public class S_enhancedFor extends Statement {
    public static S_enhancedFor create(EmitSourceRegion loc, local_variable_t var, Expression container, ForeachData kind, Statement body, block_scope_t scope) {
        return new S_enhancedFor().with("loc", loc, "var", var, "container", container, "kind", kind, "body", body);
    }
}
