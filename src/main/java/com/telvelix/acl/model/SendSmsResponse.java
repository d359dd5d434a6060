/*
 * Result of sending an SMS. getMessageId returns the id with every hyphen removed; for example,
 * "ab-12-cd" gives "ab12cd".
 */
package com.telvelix.acl.model;

public class SendSmsResponse {
    private String messageId;
    private String groupId;
    private String mediaFileUrl;

    public String getMessageId() {
        return messageId.replace("-", "");
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }
}
