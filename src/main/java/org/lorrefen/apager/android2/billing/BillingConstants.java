/*
 * Holds the billing product identifiers as shared string constants.
 */
package org.lorrefen.apager.android2.billing;

public class BillingConstants {

    public static final String BILLING_PRODUCT_KEY = "de.jaldavo.apager2.oneyear";
    public static final String BILLING_PRODUCT_KEY_WEBHOOKS = "com.jalrenia.webhooks_ext";

    public static final String s1 = "NnaAZXkdO";
    public static final String s2 = "vXfVjS_jh9D";
}
