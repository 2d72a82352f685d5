// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class block_scope_t.
package FrontierAPISwig;

public class block_scope_t {
    public static block_scope_t create(fe_function_t func, block_scope_t parent, boolean isForConditionScope, boolean isCatchScope) {
        return new block_scope_t();
    }

    public void setStmt(S_compound stmt) {
    }
}
