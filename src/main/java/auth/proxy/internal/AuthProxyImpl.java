/*
 * ProxyApi implementation with no members of its own; AuthProxy exposes one instance of it.
 */
package auth.proxy.internal;

public final class AuthProxyImpl implements com.google.android.gms.auth.api.proxy.ProxyApi {
}
