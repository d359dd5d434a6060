/*
 * Holds one name and its value, fixed at construction and read back through the two getters, in a
 * form that Java serialization can carry.
 */
package com.telvelix.vvm.utils;

import java.io.Serializable;

/**
 * A request parameter that can travel in an Intent extra.
 */
public class SerializableNameValuePair implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public SerializableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
