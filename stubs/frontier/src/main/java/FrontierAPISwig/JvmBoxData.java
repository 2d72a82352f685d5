// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class JvmBoxData.
package FrontierAPISwig;

public class JvmBoxData extends BoxData {
    public static JvmBoxData create(int kind, fe_function_t boxMethod, fe_function_t unboxMethod) {
        return new JvmBoxData().with("kind", named(BoxKind.class, kind), "box-method", boxMethod, "unbox-method", unboxMethod);
    }
}
