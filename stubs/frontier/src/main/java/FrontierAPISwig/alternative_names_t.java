// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class alternative_names_t.
package FrontierAPISwig;

public class alternative_names_t extends Proxy {
    public static alternative_names_t create() {
        return new alternative_names_t();
    }

    public void setSimpleName(String name) {
        with("simple", name);
    }

    public void setSearchName(String name) {
        with("search", name);
    }

    public void setListingName(String name) {
        with("listing", name);
    }

    public void setDisplayName(String name) {
        with("display", name);
    }

    public void setHtmlDisplayName(String name) {
        with("html", name);
    }
}
