package com.telvelix.acl.model;

/**
 * A button shown with an account status message.
 */
public class Button {
    /**
     * No constructor or setter assigns these fields, so only reflection fills them.
     */
    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
