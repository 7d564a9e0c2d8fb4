// Stands in for com.google.ads.consent.ConsentInfoUpdateListener (a = failed, b = updated).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void a(String errorDescription);

    void b(ConsentStatus consentStatus);
}
