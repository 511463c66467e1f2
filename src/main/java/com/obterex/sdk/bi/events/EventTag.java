package com.obterex.sdk.bi.events;

/**
 * Kind of a BI event: KPI events are Core, the game's own are Custom. The suffix is appended to
 * the BI app tag of the batches and stored with offline events.
 */
public enum EventTag {
    Core(".core"),
    Custom(".custom");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
