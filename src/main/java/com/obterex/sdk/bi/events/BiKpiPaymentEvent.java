/*
 * Builds the payment event's properties from the given strings. The public constructor fixes the
 * name, the Core tag and a last key of transaction_id. The protected one lets a subclass choose
 * all three, as payment_fail does with a Custom tag and an error key.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

/**
 * The payment event; each value given is one property.
 */
public class BiKpiPaymentEvent extends BiBaseEvent {
    public BiKpiPaymentEvent(String amount, String currency, String productId, String paymentProcessor,
            String productName, String productCurrency, String productType, String virtualCurrency,
            String itemsReceived, String resourcesReceived, String transactionId) {
        this("payment", EventTag.Core, amount, currency, productId, paymentProcessor, productName,
                productCurrency, productType, virtualCurrency, itemsReceived, resourcesReceived,
                "transaction_id", transactionId);
    }

    /**
     * Each value goes under a fixed key except the last pair, whose key comes from the caller.
     */
    protected BiKpiPaymentEvent(String eventName, EventTag eventTag, String amount, String currency,
            String productId, String paymentProcessor, String productName, String productCurrency,
            String productType, String virtualCurrency, String itemsReceived, String resourcesReceived,
            String lastKey, String lastValue) {
        super(eventName, eventTag);
        // In org.json, a null value removes its key or never adds it, so an argument given as null
        // is absent from the properties rather than sent as null.
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("product_id", productId);
            properties.put("payment_processor", paymentProcessor);
            properties.put("product_name", productName);
            properties.put("product_currency", productCurrency);
            properties.put("product_type", productType);
            properties.put("virtual_currency", virtualCurrency);
            properties.put("items_received", itemsReceived);
            properties.put("resources_received", resourcesReceived);
            properties.put(lastKey, lastValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
