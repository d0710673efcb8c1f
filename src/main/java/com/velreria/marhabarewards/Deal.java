/*
 * Plain holder for one deal; points, price and rating are kept as strings and parsed by
 * DealsAdapter when shown.
 */
package com.velreria.marhabarewards;

public class Deal {

    private String id, imageUrl, title, description, rating, points, price;

    /**
     * Arguments run id, image, points, price, title, description, rating; all are strings, so a
     * swapped pair still compiles.
     */
    Deal(String id, String imageUrl, String points, String price, String title, String desc,
         String rating, String addedDate, String expDate) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.points = points;
        this.price = price;
        this.title = title;
        this.description = desc;
        this.rating = rating;
    }

    String getDescription() {
        return this.description;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the image URL with backslashes replaced by forward slashes.
     */
    public String getImageUrl() {
        return this.imageUrl.replace("\\", "/");
    }

    String getPrice() {
        return this.price;
    }

    String getPoints() {
        return this.points;
    }

    public String getTitle() {
        return this.title;
    }

    String getRating() {
        return this.rating;
    }
}
