/*
 * Holds the fields of one store row from the locations reply; the constructor sets them all once
 * and the getters only read them.
 */
package com.velreria.marhabarewards;

public class StoreLocation {
    private String title, address, phone, mail,geo, country, emirate;

    /**
     * The parameter order follows the response columns title, phone, StoreAddress, geo, mail,
     * emirate, country, not the order of the field declarations.
     */
    StoreLocation(String title, String phone, String address, String geo, String mail, String emirate, String country) {
        this.title = title;
        this.address = address;
        this.phone = phone;
        this.mail = mail;
        this.geo = geo;
        this.country = country;
        this.emirate = emirate;
    }

    String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    String getEmirate() {
        return emirate;
    }

    String getGeo() {
        return geo;
    }

    public String getMail() {
        return mail;
    }

    public String getPhone() {
        return phone;
    }

    String getTitle() {
        return title;
    }
}
