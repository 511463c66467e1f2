package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user who logged in on this device, by fpid.
 */
@DatabaseTable(tableName = "user_login_history")
public class UserLoginHistory {

    @DatabaseField(id = true, columnName = "fpid")
    private String fpid;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }
}
