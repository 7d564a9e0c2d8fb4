// Stands in for the Firebase components Provider under its shrunk name (u4.b_2).
package u4;

public interface b_2<T> {
    T get();
}
