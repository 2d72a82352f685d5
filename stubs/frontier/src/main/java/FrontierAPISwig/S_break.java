// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_break.
package FrontierAPISwig;

public class S_break extends Statement {
    public static S_break create(EmitSourceRegion loc) {
        return new S_break().with("loc", loc);
    }
}
