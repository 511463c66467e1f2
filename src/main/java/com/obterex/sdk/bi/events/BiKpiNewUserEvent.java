/*
 * Core KPI event named new_user, carrying only the common properties.
 */
package com.obterex.sdk.bi.events;

public class BiKpiNewUserEvent extends BiBaseEvent {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
