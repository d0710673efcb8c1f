/*
 * Holds one deal as nine strings, set once in the constructor and read through getters;
 * DealsAdapter2 parses price, discount and both ratings with Float.parseFloat and compares liked
 * with "1", so those strings need to hold numbers.
 */
package com.velreria.marhabarewards;

public class Deal2 {

    private String id;

    private String imageUrl;

    private String price;

    private String discount;

    private String title;

    private String description;

    private String averageRating, rating;

    private String liked;

    /**
     * Discount comes before price in the parameters, the reverse of the field order.
     */
    Deal2(String id, String imageUrl, String discount, String price, String title,
                 String description, String averageRating, String rating, String liked) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.price = price;
        this.discount = discount;
        this.title = title;
        this.description = description;
        this.averageRating = averageRating;
        this.rating = rating;
        this.liked = liked;
    }

    String getPrice() {
        return price;
    }

    String getLiked(){
        return liked;
    }

    String getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    String getDiscount() {
        return discount;
    }


    /**
     * Each call swaps backslashes for forward slashes, e.g. a\b.png comes back as a/b.png; the
     * stored field is unchanged.
     */
    public String getImageUrl() {
        return imageUrl.replace("\\","/");
    }

    public String getId() {
        return id;
    }

    String getAverageRating() {
        return averageRating;
    }
}
