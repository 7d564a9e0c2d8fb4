package app.common;

import java.util.HashMap;

/**
 * Behaves exactly as a HashMap; setLimit stores nothing.
 */
public class ValueMap<K, V> extends HashMap<K, V> {
    public ValueMap() {
        super();
    }

    //no-op: the map is not limited
    public void setLimit(long limit_) {
    }
}
