package com.velreria.marhabarewards;

/**
 * One line of a receipt, shown by ReceiptDetailsAdapter. Quantity and price are numeric text.
 */
public class ProductItem {

    String name, quantity, price, barcode;

    /**
     * Quantity and price are kept as text; nothing here parses or checks them.
     */
    ProductItem(String name, String quantity, String price, String barcode) {
        this.name = name;
        this.quantity = quantity;
        this.price = price;
        this.barcode = barcode;
    }

    public String getName() {
        return name;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }

    public String getBarcode() {
        return barcode;
    }
}
