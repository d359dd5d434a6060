/*
 * SMS message record read from JSON, holding ids, sender, recipients, dates, body, media URL, read
 * and deleted flags, and a header for multipart messages. Two messages are equal when their ids
 * are equal, so sets and maps treat copies of one message as a single entry.
 */
package com.telvelix.acl.model;

import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

public class SmsMessage {

    private String id;
    private String groupId;
    private Date date;
    private String mediaFileUrl;
    private String from;
    private String to;
    private List<String> recipients;
    private Date modificationDate;
    private String body;
    private UserDataHeader userDataHeader;
    private boolean read;
    private boolean deleted;

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public Date getDate() {
        return date;
    }

    public String getBody() {
        return body;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public UserDataHeader getUserDataHeader() {
        return userDataHeader;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SmsMessage that = (SmsMessage) o;
        // Only id is compared, so equal messages can still differ in fields such as read or body.
        // Two messages with null ids are equal.
        return Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone to stay consistent with equals.
        return Objects.hashCode(id);
    }

    /**
     * Multipart details: a message id plus a part number out of a total number of parts. Because
     * this is a non-static inner class, each instance belongs to an enclosing SmsMessage.
     */
    private class UserDataHeader {
        private Integer messageId;
        private Integer totalParts;
        private Integer partNumber;

        public UserDataHeader() {
        }

        public Integer getMessageId() {
            return messageId;
        }

        public Integer getPartNumber() {
            return partNumber;
        }

        public Integer getTotalParts() {
            return totalParts;
        }
    }

}
