// Stands in for the legacy Drive API ListenerToken (type only).
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
