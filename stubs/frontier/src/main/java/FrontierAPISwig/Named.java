// Stand-in for the native analysis library (swig-java-ast): an enum or flags value given to one of
// its SWIG proxy classes, printed by the names of its constants.
package FrontierAPISwig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class Named {
    final Class<?> constants;
    final long value;
    final boolean isFlags;

    Named(Class<?> constants, long value, boolean isFlags) {
        this.constants = constants;
        this.value = value;
        this.isFlags = isFlags;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        long rest = value;
        for (Field f : constants.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                continue;
            }
            long c;
            try {
                c = f.getInt(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            boolean matches = isFlags && c != 0 ? (rest & c) == c : c == value;
            if (matches && (c != 0 || value == 0)) {
                sb.append(sb.length() > 0 ? "|" : "").append(f.getName());
                rest &= ~c;
                if (!isFlags || rest == 0) {
                    break;
                }
            }
        }
        if (rest != 0 && isFlags || sb.length() == 0) {
            sb.append(sb.length() > 0 ? "|" : "").append(isFlags ? rest : value);
        }
        return sb.toString();
    }
}
