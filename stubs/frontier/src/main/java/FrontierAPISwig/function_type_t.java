// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class function_type_t.
package FrontierAPISwig;

public class function_type_t extends type_t {
    public static final class function_type_flags_t {
        public static final int FT_NONE = 0;
        public static final int FT_EXN_SPEC = 1;
        public static final int FT_METHOD = 2;
        public static final int FT_VARARG_ARRAY = 4;
    }

    public static function_type_t get_function(vector_type_t params, type_t returnType, byte flags, BitmapByte bitmap, vector_type_t exceptions, TypeGen typeCache) {
        return new function_type_t().with("params", params.list, "return", returnType, "flags", flags(function_type_flags_t.class, flags),
                "throws", exceptions == null ? null : exceptions.list);
    }

    type_t get_return_type() {
        return (type_t) get("return");
    }

    @Override
    String ref() {
        StringBuilder sb = new StringBuilder("(");
        for (Object param : (java.util.List<?>) get("params")) {
            sb.append(sb.length() > 1 ? "," : "").append(((type_t) param).ref());
        }
        return sb.append(")->").append(get_return_type().ref()).toString();
    }
}
