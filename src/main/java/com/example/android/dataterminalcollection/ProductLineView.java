/*
 * Holder for one product row, filled once by the constructor and read through getters.
 */
package com.example.android.dataterminalcollection;

/**
 * One product row: the table's _id and the columns shown in the lists and cards.
 */
public class ProductLineView {

    /**
     * The row's _id in the table; tests use it to read the stored row back after its list position
     * changes, e.g. after an undo restores it.
     */
    long id;
    long code;
    String product;
    String price;
    String barcode;
    String unit;
    /**
     * Kept as the stored text, with a comma decimal such as "1,250", and "" after a swipe reset or
     * an import with reset on.
     */
    String quantity;

    public ProductLineView(long id, long code, String product, String price, String barcode,
                           String unit, String quantity)
    {
        this.id=id;
        this.code=code;
        this.product=product;
        this.price=price;
        this.barcode=barcode;
        this.unit=unit;
        this.quantity=quantity;
    }

    public long getId() {
        return id;
    }

    public long getCode() {
        return code;
    }

    public String getProduct() {
        return product;
    }

    public String getPrice() {
        return price;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getUnit() {
        return unit;
    }

    public String getQuantity() {
        return quantity;
    }
}
