/*
 * Holds one banner's image URL and link, handing each back with every backslash turned into a
 * forward slash.
 */
package com.velreria.marhabarewards;

public class Banner {

    private String imageUrl, link;

    Banner(String imageUrl, String link) {

        this.imageUrl = imageUrl;
        this.link = link;
    }

    public String getImageUrl() {
        return this.imageUrl.replace("\\", "/");
    }

    public String getLink() {
        return this.link.replace("\\", "/");
    }
}
