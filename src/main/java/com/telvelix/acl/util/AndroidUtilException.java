package com.telvelix.acl.util;

/**
 * Checked exception type for this utility package; it carries no extra data.
 */
public class AndroidUtilException extends Exception {
}
