// Stand-in for androidx.work (not served by the reachable registries): the members this library calls.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A worker's input: named values.
 */
public final class Data {

    private final Map<String, Object> values;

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
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putAll(Data data) {
            values.putAll(data.values);
            return this;
        }

        public Builder putAll(Map<String, Object> map) {
            values.putAll(map);
            return this;
        }

        public Data build() {
            return new Data(values);
        }
    }
}
