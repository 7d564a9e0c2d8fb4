package auth.proxy.internal;

public final class AuthProxyImpl implements t2.a_2 {
}
