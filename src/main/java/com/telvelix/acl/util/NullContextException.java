/*
 * Subclass of AndroidUtilException that adds no fields, constructors or methods.
 */
package com.telvelix.acl.util;

public class NullContextException extends AndroidUtilException {
}
