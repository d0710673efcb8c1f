/*
 * Holds a banner's image path and click link, returning the path with backslashes turned into
 * forward slashes.
 */
package com.velreria.marhabarewards;

public class Banner2 {
    String imagePath;
    String link;
    Banner2(String imagePath, String link) {
        this.imagePath = imagePath;
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imagePath.replace("\\", "/");
    }
}
