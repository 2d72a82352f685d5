// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_label.
package FrontierAPISwig;

public class S_label extends Statement {
    public static S_label createc(EmitSourceRegion loc, Statement stmt, String name, int scope) {
        return new S_label().with("loc", loc, "name", name, "scope", named(LabelScope.class, scope), "stmt", stmt);
    }

    public void setStmt(Statement stmt) {
        with("stmt", stmt);
    }
}
