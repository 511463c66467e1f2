package com.obterex.sdk.internal;

/**
 * The current game user: set at login and by ObterexSdk.logUserInfoUpdate().
 */
public class UserInfo {
    private String uid;
    private String uidCreateTs;
    private String gameServerId;
    private String gameUserId;
    private String level;
    private String vipLevel;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    public void setUidCreateTs(String uidCreateTs) {
        this.uidCreateTs = uidCreateTs;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    /**
     * A null value keeps what is already known. Nothing in the SDK reads the user name or the paid
     * flag, so they are not kept.
     */
    public void update(String serverId, String gameUserId, String userName, String level, String vipLevel, boolean isPaidUser) {
        if (serverId != null) {
            this.gameServerId = serverId;
        }
        if (gameUserId != null) {
            this.gameUserId = gameUserId;
        }
        if (level != null) {
            this.level = level;
        }
        if (vipLevel != null) {
            this.vipLevel = vipLevel;
        }
    }
}
