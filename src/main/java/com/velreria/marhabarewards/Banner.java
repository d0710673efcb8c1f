package com.velreria.marhabarewards;

public class Banner {

    private String imageUrl, link;

    Banner(String imageUrl, String link) {

        this.imageUrl = imageUrl;
        this.link = link;
    }

    public String getImageUrl() {
        String url = this.imageUrl.replace("\\", "/");
        return url;
    }

    public String getLink() {
        String link = this.link.replace("\\", "/");
        return link;
    }
}
