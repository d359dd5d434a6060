package com.telvelix.acl.model;

import java.util.Collection;

/**
 * getType always returns VOICE_PLAN, matching the name registered on Plan.
 */
public class VoicePlan extends Plan {

    /**
     * Counts are in seconds, not minutes; 600 here means 10 minutes.
     */
    private long baseSeconds;
    /**
     * A value of 0 marks premium voice as not enabled.
     */
    private long basePremiumSeconds;
    private long baseSMS;
    private boolean unlimitedVoice;
    private boolean unlimitedText;
    private Collection<Country> countries;
    private VoicePlanType voicePlanType;


    /**
     * Get the number of base seconds available per billing cycle. If unlimited
     * is set to true, this returned value should be ignored. (sec)
     *
     * @return the baseSeconds
     */
    public long getBaseSeconds() {
        return baseSeconds;
    }

    /**
     * Set the number of base seconds available per billing cycle.
     *
     * @param baseSeconds the baseSeconds to set
     */
    public void setBaseSeconds(long baseSeconds) {
        this.baseSeconds = baseSeconds;
    }

    /**
     * Get the number of base premium voice seconds available per billing cycle.
     * If this value is 0, that means premium voice is not enabled.
     *
     * @return the basePremiumSeconds
     */
    public long getBasePremiumSeconds() {
        return basePremiumSeconds;
    }

    /**
     * Set the number of base premium voice seconds available per billing cycle.
     * If this value is 0, that means premium voice is not enabled.
     *
     * @param basePremiumSeconds the basePremiumSeconds to set
     */
    public void setBasePremiumSeconds(long basePremiumSeconds) {
        this.basePremiumSeconds = basePremiumSeconds;
    }

    /**
     * Get the number of base sms available per billing cycle. If unlimited is
     * set to true, this returned value should be ignored.
     *
     * @return the baseSMS
     */
    public long getBaseSMS() {
        return baseSMS;
    }

    /**
     * Set the number of base sms available per billing cycle.
     *
     * @param baseSMS the baseSMS to set
     */
    public void setBaseSMS(long baseSMS) {
        this.baseSMS = baseSMS;
    }

    /**
     * True means the plan has unlimited voice. False means voice is limited
     * to the base seconds.
     *
     * @return unlimitedVoice
     */
    public boolean isUnlimitedVoice() {
        return unlimitedVoice;
    }

    /**
     * Set to true if the plan has unlimited voice. false otherwise.
     * Baseseconds will be ignored if set true.
     *
     * @param unlimitedVoice the unlimitedVoice to set
     */
    public void setUnlimitedVoice(boolean unlimitedVoice) {
        this.unlimitedVoice = unlimitedVoice;
    }

    /**
     * True means the plan has unlimited sms. False means sms is limited to
     * the base sms.
     *
     * @return unlimitedText
     */
    public boolean isUnlimitedText() {
        return unlimitedText;
    }

    /**
     * Set to true if the plan has unlimited sms. false otherwise. BaseSMS
     * will be ignored if set true.
     *
     * @param unlimitedText the unlimitedText to set
     */
    public void setUnlimitedText(boolean unlimitedText) {
        this.unlimitedText = unlimitedText;
    }

    /**
     * Countries available for the plan
     *
     * @return countries
     */
    public Collection<Country> getCountries() {
        return countries;
    }

    /**
     * Set the countries available for the plan
     *
     * @param countries the countries to set
     */
    public void setCountries(Collection<Country> countries) {
        this.countries = countries;
    }

    @Override
    public PlanType getType() {
        return PlanType.VOICE_PLAN;
    }

    public VoicePlanType getVoicePlanType() {
        return voicePlanType;
    }

    public void setVoicePlanType(VoicePlanType voicePlanType) {
        this.voicePlanType = voicePlanType;
    }

    @Override
    public String toString() {
        // Only the sku comes from Plan; name, price, balance and period are left out.
        return "VoicePlan{" +
                "sku=" + getSku() +
                ", baseSeconds=" + baseSeconds +
                ", baseSMS=" + baseSMS +
                ", basePremiumSeconds=" + basePremiumSeconds +
                ", unlimitedVoice=" + unlimitedVoice +
                ", unlimitedText=" + unlimitedText +
                ", countries=" + countries +
                ", voicePlanType=" + voicePlanType +
                '}';
    }
}
