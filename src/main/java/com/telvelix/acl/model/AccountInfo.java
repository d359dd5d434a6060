/*
 * Full account profile built on BasicAccountInfo, adding contact details, plan, status, billing
 * countdown, entitlements and a list of linked accounts. No code here assigns the fields; the
 * getters read them. Two getters change the value: getPurchaseOption substitutes a default when
 * the field is absent, and getEntitlements strips nulls from the stored collection.
 */
package com.telvelix.acl.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AccountInfo extends BasicAccountInfo {
    private String firstName;
    private String lastName;
    private String email;
    private Country country;
    private boolean dormant;
    private Plan voiceplan;
    private boolean isCurrentPlanBundle;
    private AccountStatusAndMessage accountStatusAndMessage;
    /**
     * Boxed, so an absent value reads back as null rather than 0.
     */
    private Integer daysUntilBillingDate;
    private PurchaseOption purchaseOption;
    /**
     * Linked accounts that getAccountsByUseType filters by use type.
     */
    private List<BasicAccountInfo> accounts;
    private Collection<Entitlement> entitlements;
    private boolean adsEnabled;

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public Country getCountry() { return this.country; }

    public boolean isDormant() {
        return this.dormant;
    }

    public Plan getVoiceplan() {
        return this.voiceplan;
    }

    public boolean getIsCurrentPlanBundle() {
        return isCurrentPlanBundle;
    }

    public AccountStatusAndMessage getAccountStatusAndMessage() {
        return accountStatusAndMessage;
    }

    public boolean getAdsEnabled() { return adsEnabled; }

    public Integer getDaysUntilBillingDate() {
        return this.daysUntilBillingDate;
    }

    public List<BasicAccountInfo> getAccounts() { return this.accounts; }

    /**
     * Returns a new list that keeps the order of accounts. For example, with accounts typed X, Y,
     * X and a filter of X only, both X entries come back in order. Calling with no use types
     * returns an empty list.
     */
    public List<BasicAccountInfo> getAccountsByUseType(UseType... useTypes) {
        Set<UseType> filterUseTypes = Sets.newHashSet(useTypes);
        List<BasicAccountInfo> filteredAccounts = Lists.newArrayList();

        for (BasicAccountInfo accountInfo : accounts) {
            if (filterUseTypes.contains(accountInfo.getUseType())) {
                filteredAccounts.add(accountInfo);
            }
        }

        return filteredAccounts;
    }

    public Collection<Entitlement> getEntitlements() {
        // Removes every null element from the stored collection in place, so the returned
        // collection and later calls share the cleaned result; for example, [DATA_PLAN, null,
        // WIFI] becomes [DATA_PLAN, WIFI].
        this.entitlements.removeAll(Collections.singleton(null));
        return this.entitlements;
    }

    public PurchaseOption getPurchaseOption() {
        // An absent purchase option reads as CANNOT_PURCHASE, so callers and toString never see
        // null here.
        return MoreObjects.firstNonNull(purchaseOption, PurchaseOption.CANNOT_PURCHASE);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("AccountData:\n");
        stringBuilder.append(String.format("firstName => %s\n", this.firstName));
        stringBuilder.append(String.format("lastName => %s\n", this.lastName));
        stringBuilder.append(String.format("email => %s\n", this.email));
        stringBuilder.append(String.format("isDormant => %s\n", this.dormant));
        stringBuilder.append(String.format("phoneNumber => %s\n", this.getPhoneNumber()));
        stringBuilder.append(String.format("daysUntilBillingDate => %s\n", this.daysUntilBillingDate));
        stringBuilder.append(String.format("purchaseOption => %s\n", getPurchaseOption().name()));
        stringBuilder.append(String.format("isCurrentPlanBundle => %s", this.isCurrentPlanBundle));
        stringBuilder.append(String.format("AccountStatusAndMessage => %s", this.accountStatusAndMessage));
        stringBuilder.append(String.format("adsEnabled => %s", this.adsEnabled));
        stringBuilder.append("entitlements => [\n");

        // Lists the constant names, not the display names from getEntitlementName.
        for (Entitlement e : entitlements) {
            stringBuilder.append(String.format("%s\n", e.name()));
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
