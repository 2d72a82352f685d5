// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_labeledContinue.
package FrontierAPISwig;

public class S_labeledContinue extends Statement {
    public static S_labeledContinue create(EmitSourceRegion loc, S_label label) {
        return new S_labeledContinue().with("loc", loc, "label", label.get("name"));
    }
}
