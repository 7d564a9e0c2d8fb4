// Stands in for the Play services ClientSettings class (shrunk name c_2): account name and scopes per Api.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class c_2 {
    private final String accountName;
    private final Set<Scope> scopes;

    public c_2(String accountName, Set<Scope> scopes) {
        this.accountName = accountName;
        this.scopes = scopes;
    }

    /** getAccountName */
    public String b() {
        return accountName;
    }

    /** getApplicableScopes */
    public Set<Scope> e(com.google.android.gms.common.api.a_2<?> api) {
        return scopes;
    }
}
