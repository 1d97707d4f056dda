package dev.obbetra.jhz.lovelotus.InAppBilling;

public class ProductData {

    String productId;

    /*
    The type of the product: inapp
     */
    String type;

    /*
    The price for a product (e.g., $20.99) with currency value.
     */
    String price;

    /*
    The price for a product in micro-units, where 1,000,000 micro-units equals one unit of the currency.
     */
    Long priceAmountMicros;

    /*
    The three-letter ISO 4217 currency code for a product price.
     */
    String priceCurrencyCode;

    String title;

    String description;
}
