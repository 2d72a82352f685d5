// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class PeerCtorInit.
package FrontierAPISwig;

public class PeerCtorInit extends CtorInit {
    public static PeerCtorInit create(EmitSourceRegion loc, IN_ctor init) {
        return new PeerCtorInit().with("loc", loc, "init", init);
    }
}
