package app.resources2;

public final class ResourceIds {
    /**
     * A compile-time constant, so callers get the value inlined rather than reading this field.
     */
    public static final int resourceId = 0x7f0401a9;
}
