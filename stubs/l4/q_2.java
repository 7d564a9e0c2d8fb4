// Stands in for the Firebase components Dependency under its shrunk name (l4.q_2; i = required, j = setOf).
package l4;

public final class q_2 {
    final Class<?> type;
    final boolean set;

    private q_2(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static q_2 i(Class<?> type) {
        return new q_2(type, false);
    }

    public static q_2 j(Class<?> type) {
        return new q_2(type, true);
    }
}
