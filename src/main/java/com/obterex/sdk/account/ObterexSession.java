package com.obterex.sdk.account;

/**
 * The signed-in passport account: its fpid, the session key the passport issued and the kind of
 * account it is.
 */
public class ObterexSession {
    private final String fpid;
    private final String sessionKey;
    private final ObterexAccountType accountType;

    public ObterexSession(String fpid, String sessionKey, ObterexAccountType accountType) {
        this.fpid = fpid;
        this.sessionKey = sessionKey;
        this.accountType = accountType;
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }
}
