package com.telvelix.acl.model;

/**
 * A button shown with an account status message.
 */
public class Button {
}
