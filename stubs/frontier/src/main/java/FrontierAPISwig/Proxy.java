// Stand-in for the native analysis library (swig-java-ast): the common base of its SWIG proxy
// classes. An object keeps, by name, the values it is handed, so write_to_emit can print them.
package FrontierAPISwig;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Proxy {
    /** Printed values, in the order first given. */
    final Map<String, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    <T extends Proxy> T with(Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return (T) this;
    }

    Object get(String name) {
        return values.get(name);
    }

    /** The number given as an enum or flags value (or an int) under {@code name}. */
    int value(String name) {
        Object v = get(name);
        return v instanceof Named ? (int) ((Named) v).value : (Integer) v;
    }

    /** How other objects' lines name this one; null: it is printed as a child tree. */
    String ref() {
        return null;
    }

    static Named named(Class<?> constants, long value) {
        return new Named(constants, value, false);
    }

    static Named flags(Class<?> constants, long value) {
        return new Named(constants, value, true);
    }
}
