/*
 * Reports whether the identity upload is complete. The flag is false until it is set.
 */
package com.telvelix.acl.model;

public class UserIdentityConfirmationResponse {
    private boolean identityUploadComplete = false;

    public boolean isIdentityUploadComplete() {
        return identityUploadComplete;
    }

    public void setIdentityUploadComplete(boolean identityUploadComplete) {
        this.identityUploadComplete = identityUploadComplete;
    }
}
