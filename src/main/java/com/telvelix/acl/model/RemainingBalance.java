/*
 * Balance snapshot read from JSON, holding remaining and bonus amounts, earned data credits and
 * unlimited flags. The class has no setters or constructor arguments, so Jackson fills in the
 * values through the fields.
 */
package com.telvelix.acl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the remaining amount of minutes, sms and data
 */
public class RemainingBalance {
    private long remainingMinutes;
    private long remainingPremiumMinutes;
    private long remainingSMS;
    private boolean unlimitedVoice;
    /**
     * The annotation makes Jackson bind this private field as "unlimitedText". Without it, the
     * getter isUnlimitedSMS would expose only a property named "unlimitedSMS".
     */
    @JsonProperty
    private boolean unlimitedText;
    private long remainingData;
    private long bonusSMS;
    private long bonusMinutes;
    private long dataRollOverEarned;
    private long dataFriendBonusEarned;
    private long dataOfferBonusEarned;
    private long dataPhoneCallCreditApplied;
    private boolean unlimitedData;

    public long getRemainingMinutes() {
        return remainingMinutes;
    }

    public long getRemainingSMS() {
        return remainingSMS;
    }

    public long getRemainingPremiumMinutes() {
        return remainingPremiumMinutes;
    }

    public boolean isUnlimitedVoice() {
        return unlimitedVoice;
    }

    /**
     * Reads unlimitedText under a different name, so JSON written from this class can carry both
     * unlimitedSMS and unlimitedText.
     */
    public boolean isUnlimitedSMS() {
        return unlimitedText;
    }

    public long getRemainingData() {
        return remainingData;
    }

    public boolean isUnlimitedData() {
        return unlimitedData;
    }

    public long getBonusSMS() {
        return bonusSMS;
    }

    public long getBonusMinutes() {
        return bonusMinutes;
    }

    public long getDataFriendBonusEarned() {
        return dataFriendBonusEarned;
    }

    public long getDataOfferBonusEarned() {
        return dataOfferBonusEarned;
    }

    public long getDataRollOverEarned() {
        return dataRollOverEarned;
    }

    public long getDataPhoneCallCreditApplied() {
        return dataPhoneCallCreditApplied;
    }
}
