package com.velreria.marhabarewards;

/**
 * A brand of the home ads list (mode 3): logo, name, description and the link to its site.
 */
public class Brand {

    private String imageUrl, title, detail, link;

    /**
     * id is accepted but not kept.
     */
    Brand(String imageUrl, String id, String title, String detail, String link) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.detail = detail;
        this.link = link;
    }

    public String getImageUrl() {
        // Turns backslashes into slashes, so "img\\a.png" becomes "img/a.png".
        return imageUrl.replace("\\", "/");
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getLink() {
        return link.replace("\\", "/");
    }
}
