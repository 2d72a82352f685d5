// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_switch.
package FrontierAPISwig;

public class S_switch extends Statement {
    public static S_switch create(EmitSourceRegion loc, Condition cond, Statement body) {
        return new S_switch().with("loc", loc, "cond", cond, "body", body);
    }
}
