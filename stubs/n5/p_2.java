// Stands in for the image loader's MemoryPolicy under its shrunk name (n5.p_2).
package n5;

public enum p_2 {
    NO_CACHE,
    NO_STORE
}
