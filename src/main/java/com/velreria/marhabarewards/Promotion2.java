/*
 * Holds one promotion's display data as plain strings. Either constructor fills it, and
 * PromotionsAdapter2 reads it when binding a card. The URL getters turn backslashes into forward
 * slashes on every read.
 */
package com.velreria.marhabarewards;

public class Promotion2 {

    private String imageUrl;
    private String link;
    private String title;
    private String description;
    private String promotionId;
    private String startDate;
    private String endDate;

    public Promotion2(String imageUrl, String promotionId, String title, String description, String startDate, String endDate, String link) {
        this.imageUrl = imageUrl;
        this.promotionId = promotionId;
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.link = link;
    }

    /**
     * This constructor leaves link, startDate and endDate null. getLink then throws a
     * NullPointerException, and the adapter's date line shows the word null for both dates.
     */
    public Promotion2(String imageUrl, String promotionId, String title, String description) {
        this.imageUrl = imageUrl;
        this.promotionId = promotionId;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getEndDate() {
        return endDate;
    }


    public String getPromotionId() {
        return promotionId;
    }

    public String getImageUrl() {
        // A stored value of img\a.png comes back as img/a.png. A null imageUrl throws here.
        return imageUrl.replace("\\", "/");
    }

    public String getLink() {
        return link.replace("\\", "/");
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTitle() {
        return title;
    }
}
