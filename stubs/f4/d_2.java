// Stands in for the Play services Tasks OnCompleteListener under its shrunk name (f4.d_2).
package f4;

public interface d_2<T> {
    void a(i_2<T> task);
}
