// Stands in for the Play services Auth Api holder whose ClientOptions the auth.proxy island names (type only).
package auth.proxy;

public final class AuthApi {
    private AuthApi() {
    }

    public static final class ClientOptions {
    }
}
