// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_continue.
package FrontierAPISwig;

public class S_continue extends Statement {
    public static S_continue create(EmitSourceRegion loc) {
        return new S_continue().with("loc", loc);
    }
}
