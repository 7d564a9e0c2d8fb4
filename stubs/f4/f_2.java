// Stands in for the Play services Tasks OnSuccessListener under its shrunk name (f4.f_2).
package f4;

public interface f_2<T> {
    void c(T result);
}
