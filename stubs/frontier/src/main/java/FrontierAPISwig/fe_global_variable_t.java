// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class fe_global_variable_t.
package FrontierAPISwig;

public class fe_global_variable_t extends variable_t {
    public int getDflags() {
        return value("flags");
    }

    public void setDeclLoc(EmitSourceRegion loc) {
        with("loc", loc);
    }

    public void setDeclAst(Declaration decl) {
        with("decl", decl);
    }
}
