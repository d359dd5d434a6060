package com.telvelix.acl.model;

/**
 * Enum ProductGroup Grouping of mutually exclusive product offerings.
 * <p>
 * <p>
 * Members: VOICEMAIL("voicemail"), PREMIUM_VOICE("premium_voice"),
 * INTERNATIONAL_PHONE_PLAN("intl_phone_plan"), MULTIMEDIA_MESSAGING("mms");
 */
public enum ProductGroup {

    /**
     * Voice Mail
     */
    VOICEMAIL("voicemail"),

    /**
     * Premium Voice
     */
    PREMIUM_VOICE("premium_voice"),

    /**
     * International Phone Plan
     */
    INTERNATIONAL_PHONE_PLAN("intl_phone_plan"),

    /**
     * MMS
     */
    MULTIMEDIA_MESSAGING("mms");

    private String name;

    private ProductGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the lowercase wire name, not the constant name; "VOICEMAIL" returns null and only
     * "voicemail" matches. Null or unknown input gives null.
     */
    public static ProductGroup byName(String name) {
        if (null == name) {
            return null;
        }

        for (ProductGroup pg : values()) {
            // Comparison is case sensitive.
            if (name.equals(pg.name)) {
                return pg;
            }
        }
        return null;
    }
}
