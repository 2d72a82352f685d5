// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_while.
package FrontierAPISwig;

public class S_while extends Statement {
    public static S_while create(EmitSourceRegion loc, Condition cond, Statement body) {
        return new S_while().with("loc", loc, "cond", cond, "body", body);
    }
}
