// Stands in for the Play services ClientSettings class: account name and scopes per Api.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class ClientSettings {
    private final String accountName;
    private final Set<Scope> scopes;

    public ClientSettings(String accountName, Set<Scope> scopes) {
        this.accountName = accountName;
        this.scopes = scopes;
    }

    public String getAccountName() {
        return accountName;
    }

    public Set<Scope> getApplicableScopes(Api<?> api) {
        return scopes;
    }
}
