/*
 * Identity of one account: its id, name, phone number and use type, read through getters.
 * AccountInfo extends this class and holds a list of these, which getAccountsByUseType filters on
 * useType.
 */
package com.telvelix.acl.model;

public class BasicAccountInfo {
    private String accountId;
    private String accountName;
    private String phoneNumber;
    private UseType useType;

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public UseType getUseType() {
        return useType;
    }

    @Override
    public String toString() {
        return "BasicAccountInfo{" +
                "accountId='" + accountId + '\'' +
                ", accountName='" + accountName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", useType=" + useType +
                '}';
    }
}
