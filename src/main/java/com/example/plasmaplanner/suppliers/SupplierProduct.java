/*
 * Holds a product name and price, trimmed with nulls as "", and labelled "name  —  price", or the
 * name alone when the price is blank.
 */
package com.example.plasmaplanner.suppliers;

public record SupplierProduct(String name, String price) {

    public SupplierProduct {
        name = name == null ? "" : name.trim();
        price = price == null ? "" : price.trim();
    }

    public String displayLabel() {
        return price.isBlank() ? name : name + "  —  " + price;
    }
}
