// Stands in for the Firebase components ComponentFactory (shrunk; a = create).
package l4;

public interface h_2<T> {
    T a(e_2 container);
}
