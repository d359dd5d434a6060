/*
 * Holds the list of images for a landing page, read through getImages.
 */
package com.telvelix.acl.model;

import java.util.List;

public class LandingPage {
    private List<ImageResponse> images;

    public List<ImageResponse> getImages() {
        return this.images;
    }
}
