// Stands in for the Play services Auth ProxyApi (no members are called).
package com.google.android.gms.auth.api.proxy;

public interface ProxyApi {
}
