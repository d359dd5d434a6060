/*
 * Billing periods, each storing its length in months; FREE_TRIAL counts as one month, like
 * MONTHLY, and NONE as zero.
 */
package com.telvelix.acl.model;

public enum Period {
    NONE(0),
    MONTHLY(1),
    QUARTERLY(3),
    SEMI_ANNUAL(6),
    ANNUAL(12),
    BIENNIAL(24),
    FREE_TRIAL(1);

    private int monthsInPeriod;

    Period(int months) {
        this.monthsInPeriod = months;
    }
}
