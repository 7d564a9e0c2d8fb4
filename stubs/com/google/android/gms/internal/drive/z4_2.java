// Stands in for the protobuf message interface bundled in the legacy Drive API (shrunk name z4_2).
package com.google.android.gms.internal.drive;

public interface z4_2 {
}
