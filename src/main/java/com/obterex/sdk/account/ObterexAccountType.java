package com.obterex.sdk.account;

/**
 * Kinds of account a session can belong to, each with the name the passport uses for it.
 */
public enum ObterexAccountType {
    Express("express"),
    Email("email"),
    Facebook("facebook"),
    GooglePlus("googleplus"),
    WeChat("wechat");

    private final String name;

    ObterexAccountType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
