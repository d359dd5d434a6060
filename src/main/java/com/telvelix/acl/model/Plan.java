/*
 * Abstract base for the plan kinds, read from JSON polymorphically. Jackson reads the "type"
 * property and builds a DataPlan for "DATA_PLAN" or a VoicePlan for "VOICE_PLAN". The base holds
 * the fields that every plan shares, and only period can be set after reading.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.math.BigDecimal;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(
                name = "DATA_PLAN",
                value = DataPlan.class),
        @JsonSubTypes.Type(
                name = "VOICE_PLAN",
                value = VoicePlan.class)}
)
public abstract class Plan {

    public enum PlanType {
        DATA_PLAN, VOICE_PLAN;
    }

    private String sku;
    private String name;
    private String description;
    private BigDecimal price;
    private RemainingBalance balance;
    private Period period;

    /**
     * @return sku
     */
    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public RemainingBalance getBalance() {
        return balance;
    }

    /**
     * @return the period
     */
    public Period getPeriod() {
        return period;
    }

    /**
     * @param period to set
     */
    public void setPeriod(Period period) {
        this.period = period;
    }

    // Each subclass names its kind here. VoicePlan returns VOICE_PLAN, which matches its JSON type
    // name.
    public abstract PlanType getType();
}
