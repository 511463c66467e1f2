/*
 * ORMLite row in the bi_bean table that holds an event or batch as JSON text, together with a tag,
 * a timestamp and the user's fpid. ORMLite fills the fields by reflection through the implicit
 * no-argument constructor.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A BI event, or a saved batch of them, kept in SQLite while offline.
 */
@DatabaseTable(tableName = "bi_bean")
public class BiBean {

    /**
     * Assigned by the database on insert, and 0 on an object that was never saved or read back.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "tag")
    private String tag;

    @DatabaseField(columnName = "time_stamp")
    private long timeStamp;

    @DatabaseField(columnName = "fpid")
    private String fpid;

    @DatabaseField(columnName = "bi_json")
    private String biJson;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getBiJson() {
        return biJson;
    }

    public void setBiJson(String biJson) {
        this.biJson = biJson;
    }

    @Override
    public String toString() {
        // bi_json is left out, so logging a row does not print its whole payload.
        return "BiBean{id=" + id + ", tag=" + tag + ", time_stamp=" + timeStamp + ", fpid=" + fpid + "}";
    }
}
