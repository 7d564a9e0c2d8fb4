// Stands in for the Firebase components ComponentContainer under its shrunk name (l4.e_2; a = get, b = setOf).
package l4;

import java.util.Set;

public interface e_2 {
    <T> T a(Class<T> type);

    <T> Set<T> b(Class<T> type);
}
