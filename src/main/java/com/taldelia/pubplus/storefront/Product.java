package com.taldelia.pubplus.storefront;

import java.util.Date;

/**
 * Holds what is known about one in-app product: its id and purchased flag are fixed at creation,
 * while title, price and purchase time can be filled in later.
 */
public class Product {

    public Product(String _productId,String _price, Boolean _purchased) {
        this.productId=_productId;
        this.price = _price;
        this.purchased = _purchased;
    }

    public String getProductId() {
    	return productId;
    }
    
    public void setTitle(String _title) {
        this.title = _title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setPurchaseTime(Date _purchaseTime) {
        this.purchaseTime = _purchaseTime;
    }

    public Date getPurchaseTime() {
        return this.purchaseTime;
    }

    /**
     * Returns the boxed flag given to the constructor, which can be null if null was passed.
     */
    public Boolean isPurchased() {
        return this.purchased;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String _price) {
        this.price = _price;
    }

    private String productId;
    /**
     * Null until set; MagazineMetadata treats a null title as not yet queried.
     */
    private String title;
    private Date purchaseTime;
    private Boolean purchased;
    private String price;

}
