package com.telvelix.acl.util;

/**
 * Listener added through AndroidUtil.addExceptionHandler; receive gets each reported exception.
 */
public abstract class AndroidUtilExceptionHandler {
    public abstract void receive(Exception e);
}
