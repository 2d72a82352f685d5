// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class S_labeledBreak.
package FrontierAPISwig;

public class S_labeledBreak extends Statement {
    public static S_labeledBreak create(EmitSourceRegion loc, S_label label) {
        return new S_labeledBreak().with("loc", loc, "label", label.get("name"));
    }
}
