// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_decl.
package FrontierAPISwig;

public class S_decl extends Statement {
    public static S_decl create(EmitSourceRegion loc, Declaration decl) {
        return new S_decl().with("loc", loc, "decl", decl);
    }
}
