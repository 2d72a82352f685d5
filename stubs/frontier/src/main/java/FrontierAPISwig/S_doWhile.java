// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_doWhile.
package FrontierAPISwig;

public class S_doWhile extends Statement {
    public static S_doWhile create(EmitSourceRegion loc, Statement body, Expression cond) {
        return new S_doWhile().with("loc", loc, "body", body, "cond", cond);
    }
}
