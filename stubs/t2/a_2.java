// Stands in for the Play services Auth ProxyApi under its shrunk name (t2.a_2; no members are called).
package t2;

public interface a_2 {
}
