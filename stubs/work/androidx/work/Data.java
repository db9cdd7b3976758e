// Stand-in for androidx.work (not served by the reachable registries): the members this library calls.
package androidx.work;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A worker's input: named values.
 */
public final class Data {

    private final Map<String, Object> values;

    /**
     * Package-private here, while the public class has a public constructor taking a map.
     */
    Data(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public String getString(String key) {
        final Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Map<String, Object> getKeyValueMap() {
        return values;
    }

    @Override
    public String toString() {
        return "Data " + values;
    }

    public static final class Builder {
        private static final List<Class<?>> TYPES = Arrays.asList(String.class, Boolean.class, Byte.class,
                Integer.class, Long.class, Float.class, Double.class, boolean.class, byte.class, int.class,
                long.class, float.class, double.class);
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /** Takes null, String, the boxed primitives and arrays of these; any other type is refused. */
        public Builder putAll(Map<String, Object> map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final Object value = entry.getValue();
                final Class<?> type = value == null ? String.class : value.getClass().isArray()
                        ? value.getClass().getComponentType() : value.getClass();
                if (!TYPES.contains(type)) {
                    throw new IllegalArgumentException("Key " + entry.getKey() + " has invalid type " + type);
                }
                values.put(entry.getKey(), value);
            }
            return this;
        }

        public Data build() {
            return new Data(values);
        }
    }
}
