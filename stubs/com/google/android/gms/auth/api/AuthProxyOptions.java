// Stands in for the Play services AuthProxyOptions, the options type of the auth.proxy island's proxy Api (type only).
package com.google.android.gms.auth.api;

public final class AuthProxyOptions {
}
