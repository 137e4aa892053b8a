/*
 * Holds a supplier's contact details and product price list as a record that is normalised when
 * built and shown as multi-line text.
 */
package com.example.plasmaplanner.suppliers;

import java.util.List;

public record Supplier(String name, String address, String phone, String notes,
                       List<SupplierProduct> products) {

    /**
     * Nulls become "" and text is trimmed. Products are copied into an unmodifiable list, so later
     * changes to the caller's list do not show here.
     */
    public Supplier {
        name = name == null ? "" : name.trim();
        address = address == null ? "" : address.trim();
        phone = phone == null ? "" : phone.trim();
        notes = notes == null ? "" : notes.trim();
        products = products == null ? List.of() : List.copyOf(products);
    }

    public Supplier(String name, String address, String phone, String notes) {
        this(name, address, phone, notes, List.of());
    }

    /**
     * Blank address and phone print as "-". The product section and the notes appear only when
     * present, each after an empty line, using the platform line separator.
     */
    public String detailsText() {
        StringBuilder text = new StringBuilder();
        text.append("Name: ").append(name).append(System.lineSeparator());
        text.append("Address: ").append(address.isBlank() ? "-" : address).append(System.lineSeparator());
        text.append("Phone: ").append(phone.isBlank() ? "-" : phone);
        if (!products.isEmpty()) {
            text.append(System.lineSeparator()).append(System.lineSeparator()).append("Products & Prices");
            for (SupplierProduct product : products) {
                text.append(System.lineSeparator()).append("  • ").append(product.displayLabel());
            }
        }
        if (!notes.isBlank()) {
            text.append(System.lineSeparator()).append(System.lineSeparator()).append("Notes")
                    .append(System.lineSeparator()).append(notes);
        }
        return text.toString();
    }
}
