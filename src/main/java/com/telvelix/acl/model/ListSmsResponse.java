/*
 * Wrapper that exposes a list of SmsMessage entries through getMessages.
 */
package com.telvelix.acl.model;

import java.util.List;

public class ListSmsResponse {
    private List<SmsMessage> messages;

    public List<SmsMessage> getMessages() {
        return this.messages;
    }
}
