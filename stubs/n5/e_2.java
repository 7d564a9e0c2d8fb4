// Stands in for the image loader's Callback under its shrunk name (n5.e_2; C0 = success, a = error).
package n5;

public interface e_2 {
    void C0();

    void a();
}
