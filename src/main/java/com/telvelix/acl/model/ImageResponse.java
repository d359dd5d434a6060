package com.telvelix.acl.model;

/**
 * An image of the landing page.
 */
public class ImageResponse {
    /**
     * No constructor or setter assigns this field, so only reflection fills it.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
