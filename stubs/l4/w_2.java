// Stands in for the Firebase components Lazy under its shrunk name (l4.w_2): asks its provider once, on first get.
package l4;

import u4.b_2;

public class w_2<T> implements b_2<T> {
    private b_2<T> provider;
    private volatile T instance;

    public w_2(b_2<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = provider.get();
                    provider = null;
                }
            }
        }
        return instance;
    }
}
