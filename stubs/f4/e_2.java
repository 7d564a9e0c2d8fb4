// Stands in for the Play services Tasks OnFailureListener under its shrunk name (f4.e_2).
package f4;

public interface e_2 {
    void d(Exception e);
}
