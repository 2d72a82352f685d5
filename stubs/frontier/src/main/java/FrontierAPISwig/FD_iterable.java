// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class FD_iterable.
package FrontierAPISwig;

public class FD_iterable extends ForeachData {
    public static FD_iterable create(BoxData boxData, fe_function_t iterator, fe_function_t hasNext, fe_function_t next) {
        return new FD_iterable().with("iterator", iterator, "hasNext", hasNext, "next", next, "box", boxData);
    }
}
