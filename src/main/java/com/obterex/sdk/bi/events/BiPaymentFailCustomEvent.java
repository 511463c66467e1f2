/*
 * Reuses the payment event's layout for a failed payment: the same ten product and price keys, but
 * the name payment_fail, the Custom tag, and an error property in place of transaction_id.
 */
package com.obterex.sdk.bi.events;

/**
 * The payment_fail event, a Custom event with the payment's values and the error.
 */
public class BiPaymentFailCustomEvent extends BiKpiPaymentEvent {
    public BiPaymentFailCustomEvent(String amount, String currency, String productId, String paymentProcessor,
            String productName, String productCurrency, String productType, String virtualCurrency,
            String itemsReceived, String resourcesReceived, String error) {
        // Passing "error" as the last key is what swaps the final property.
        super("payment_fail", EventTag.Custom, amount, currency, productId, paymentProcessor, productName,
                productCurrency, productType, virtualCurrency, itemsReceived, resourcesReceived,
                "error", error);
    }
}
