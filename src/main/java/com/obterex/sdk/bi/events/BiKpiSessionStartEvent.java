/*
 * Core KPI event named session_start, carrying only the common properties.
 */
package com.obterex.sdk.bi.events;

public class BiKpiSessionStartEvent extends BiBaseEvent {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
