// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Statement.
package FrontierAPISwig;

public class Statement extends Proxy {
    public EmitSourceRegion getLoc() {
        return (EmitSourceRegion) get("loc");
    }

    public void setIsImplicit(int isImplicit) {
        with("implicit", named(PossiblyImplicit.class, isImplicit));
    }
}
