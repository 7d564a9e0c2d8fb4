/*
 * Holds four int resource identifiers as compile-time constants, which Java inlines into every
 * class that reads them.
 */
package app.resources;

public final class ResourceIds
{
    public static final int primaryId = 2131296662;
    public static final int secondaryId = 2131297073;
    public static final int tertiaryId = 2131297194;
    public static final int resourceId = 0x7f0401a9;
}
