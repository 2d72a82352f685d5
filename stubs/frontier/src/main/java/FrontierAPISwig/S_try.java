// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_try.
package FrontierAPISwig;

public class S_try extends Statement {
    public static S_try create(EmitSourceRegion loc, Statement body, java.util.ArrayList<Handler> handlers, S_compound finallyBlock, java.util.ArrayList<Declaration> resources) {
        return new S_try().with("loc", loc, "resources", resources, "body", body, "handlers", handlers, "finally", finallyBlock);
    }
}
