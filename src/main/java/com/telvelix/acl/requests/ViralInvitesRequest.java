/*
 * Sends a Contacts object to the API service's viral invites call with the auth token and returns
 * the resulting PlainJsonStatus. The contacts are kept by reference as passed in, and equality and
 * hashing delegate to Contacts' own equals and hashCode.
 */
package com.telvelix.acl.requests;

import com.telvelix.acl.model.Contacts;
import com.telvelix.acl.model.PlainJsonStatus;
import com.telvelix.acl.requests.auth.AuthorizedRequest;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class ViralInvitesRequest extends AuthorizedRequest<PlainJsonStatus> {

    private final Contacts contacts;

    /**
     * The value is stored without a null check, so a null contacts reaches sendViralInvites as it
     * is.
     */
    public ViralInvitesRequest(Contacts contacts) {
        super(PlainJsonStatus.class);
        this.contacts = contacts;
    }

    @Override
    public PlainJsonStatus loadData(String authToken) {
        return getService().sendViralInvites(authToken, contacts);
    }

    public Contacts getContacts() {
        return contacts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViralInvitesRequest request = (ViralInvitesRequest) o;
        return Objects.equal(contacts, request.contacts);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contacts);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("contacts", contacts)
                .toString();
    }
}
