/*
 * Holds one promotion's image URL, title and catalogue URL; the constructor ignores its other four
 * arguments. Both URL getters turn backslashes into slashes, e.g. "a\b.png" becomes "a/b.png".
 */
package com.velreria.marhabarewards;

public class Promotion {

    private String imageUrl;
    private String title;
    private String catalogueUrl;

    Promotion(String imageUrl, String title, String details, String shop, String country, String shopId, String catalogueUrl) {

        this.imageUrl = imageUrl;
        this.title = title;
        this.catalogueUrl = catalogueUrl;
    }

    public String getTitle() {
        return title;
    }

    String getImageUrl() {
        return imageUrl.replace("\\", "/");
    }

    String getCatalogueUrl() {
        return catalogueUrl.replace("\\", "/");
    }
}
