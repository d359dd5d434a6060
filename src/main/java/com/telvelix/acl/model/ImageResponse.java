package com.telvelix.acl.model;

/**
 * An image of the landing page.
 */
public class ImageResponse {
}
