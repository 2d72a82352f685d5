// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class CtorInit.
package FrontierAPISwig;

public class CtorInit extends Proxy {
    public void setIsImplicit(int isImplicit) {
        with("implicit", named(PossiblyImplicit.class, isImplicit));
    }
}
