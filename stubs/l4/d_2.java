// Stands in for the Firebase components Component under its shrunk name (l4.d_2; c = builder; builder b = add, f = factory, d = build).
package l4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class d_2<T> {
    private final Class<T> type;
    private final List<q_2> dependencies;
    private final h_2<T> factory;

    private d_2(Class<T> type, List<q_2> dependencies, h_2<T> factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> b_2<T> c(Class<T> type) {
        return new b_2<>(type);
    }

    public static final class b_2<T> {
        private final Class<T> type;
        private final List<q_2> dependencies = new ArrayList<>();
        private h_2<T> factory;

        private b_2(Class<T> type) {
            this.type = type;
        }

        public b_2<T> b(q_2 dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> f(h_2<T> factory) {
            this.factory = factory;
            return this;
        }

        public d_2<T> d() {
            if (factory == null) throw new IllegalStateException("Missing required property: factory.");
            return new d_2<>(type, Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
