// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class MemberInit.
package FrontierAPISwig;

public class MemberInit extends CtorInit {
    public static MemberInit create(EmitSourceRegion loc, Initializer init, field_t field, int form) {
        return new MemberInit().with("loc", loc, "field", field, "form", named(MemberInitSyntacticForm.class, form), "init", init);
    }
}
