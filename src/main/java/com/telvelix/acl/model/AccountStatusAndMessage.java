/*
 * Account status with a message, a numeric code and buttons; toString reports the status, code and
 * message but not the buttons.
 */
package com.telvelix.acl.model;

import com.google.common.base.MoreObjects;

import java.util.List;

public class AccountStatusAndMessage {
    public enum Status {
        ACTIVE,
        PENDING,
        DELETED,
        SUSPENDED,
        CANCELLED
    }

    private Status status;

    private String message;

    /**
     * Stored boxed; getCode unboxes it to a primitive int.
     */
    private Integer code;

    private List<Button> buttons;

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AccountStatusAndMessage.class)
                .add("status", status.name())
                .add("code", getCode())
                .add("message", getMessage())
                .toString();
    }
}
