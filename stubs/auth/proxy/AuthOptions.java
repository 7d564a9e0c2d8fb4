// Stands in for the Play services Auth options type the auth.proxy island names (type only).
package auth.proxy;

public final class AuthOptions {
}
