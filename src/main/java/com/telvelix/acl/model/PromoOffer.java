/*
 * Promotional offer record with paths for its image, purchase and details pages, an enabled flag,
 * extra query parameters, a purchase type, a product SKU and an image URL. Every field except
 * productSku has a setter, and toString prints each field on its own line for logging.
 */
package com.telvelix.acl.model;

import java.util.HashMap;

public class PromoOffer {

    private String imagePath;
    private String purchasePath;
    private String detailsPath;
    private boolean enabled;
    private HashMap<String, String> queryParams;
    private PurchaseType purchaseType;
    private String productSku;
    private String imageURL;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPurchasePath() {
        return purchasePath;
    }

    public void setPurchasePath(String purchasePath) {
        this.purchasePath = purchasePath;
    }

    public String getDetailsPath() {
        return detailsPath;
    }

    public void setDetailsPath(String detailsPath) {
        this.detailsPath = detailsPath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HashMap<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(HashMap<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(PurchaseType purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getProductSku() {
        return productSku;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Starts with a newline so the dump begins on its own line when it is appended to other
        // text.
        sb.append("\n");
        sb.append("imagePath => ").append(imagePath).append("\n");
        sb.append("purchasePath => ").append(purchasePath).append("\n");
        sb.append("detailsPath => ").append(detailsPath).append("\n");
        sb.append("enabled => ").append(enabled).append("\n");
        // A null purchase type prints as an empty string, while the other nullable fields print as
        // "null".
        sb.append("purchaseType => ").append((purchaseType != null) ? purchaseType.name() : "").append("\n");
        sb.append("productSku => ").append(productSku).append("\n");
        sb.append("imageURL => ").append(imageURL).append("\n");
        sb.append("queryParams => {").append("\n");
        // Query parameters that were never set show as an empty list.
        for (String key : (queryParams != null ? queryParams : new HashMap<String, String>()).keySet()) {
            // Keys come out in HashMap iteration order, which is unspecified; for example, {a=1}
            // adds the line "a => 1".
            sb.append(String.format("%s => %s\n", key, queryParams.get(key)));
        }
        // Closes the brace opened above. An empty or null map prints "queryParams => {" followed
        // directly by "}" on the next line.
        sb.append("}");
        return sb.toString();
    }

}
