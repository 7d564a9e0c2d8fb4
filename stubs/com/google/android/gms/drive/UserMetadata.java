// Stands in for com.google.android.gms.drive.UserMetadata: the user a Drive item belongs to.
package com.google.android.gms.drive;

/**
 * Unlike the library's class, this one offers no getters for these fields.
 */
public class UserMetadata {
    private final String permissionId;
    private final String displayName;
    private final String pictureUrl;
    private final boolean isAuthenticatedUser;
    private final String emailAddress;

    public UserMetadata(String permissionId, String displayName, String pictureUrl, boolean isAuthenticatedUser, String emailAddress) {
        this.permissionId = permissionId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.isAuthenticatedUser = isAuthenticatedUser;
        this.emailAddress = emailAddress;
    }
}
