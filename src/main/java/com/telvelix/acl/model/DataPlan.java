/*
 * Plan subtype whose getType always reports DATA_PLAN. baseData is stored as a long, and
 * unlimitedData is a separate flag. toString also shows the sku inherited from Plan.
 */
package com.telvelix.acl.model;

public class DataPlan extends Plan {
    private long baseData;
    private boolean unlimitedData;

    public long getBaseData() { return this.baseData; }
    public void setBaseData(long baseData) { this.baseData = baseData; }

    public boolean isUnlimitedData() { return this.unlimitedData; }
    public void setUnlimitedData(boolean unlimitedData) { this.unlimitedData = unlimitedData; }

    public PlanType getType() { return PlanType.DATA_PLAN; }

    @Override
    public String toString() {
        return "DataPlan{" +
                "sku=" + getSku() +
                ", baseData=" + baseData +
                ", unlimitedData=" + unlimitedData +
                '}';
    }
}
