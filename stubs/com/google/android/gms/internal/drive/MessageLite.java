// Stands in for the protobuf message interface MessageLite bundled in the legacy Drive API.
package com.google.android.gms.internal.drive;

public interface MessageLite {
}
