/*
 * SQLite open helper, built on ORMLite, for the local obterex.db database that buffers BiBean
 * rows. onCreate builds the table if it is absent. onUpgrade drops the table and rebuilds it,
 * losing stored rows. getBeanDao hands out DAOs from a per-helper cache that close() empties.
 */
package com.obterex.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obterex.sdk.db.bean.BiBean;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * ORMLite helper for obterex.db holding the BiBean table. DAOs are cached by simple class name.
 */
public class ObterexDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "ObterexDBHelper";

    /** 数据库名、版本 */
    private static final String DB_NAME = "obterex.db";
    /**
     * Raising this makes existing installs run onUpgrade, which drops the BiBean table and every
     * buffered event.
     */
    private static final int DB_VERSION = 1;

    /**
     * Keyed by simple class name, so two classes with the same simple name in different packages
     * would share one entry.
     */
    private Map<String, Dao> daos = null;


    public ObterexDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        daos = new HashMap<String, Dao>();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            Log.e(TAG, "obterex db create error");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "obterex db create error");
            // Thrown on, so that the database is not marked created and the next open runs this again.
            throw new android.database.SQLException("obterex db create error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        Log.e(TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
        try {
            // The true flag ignores errors when the table is missing; an exception rethrown by
            // onCreate lands in the catch below and is only logged.
            TableUtils.dropTable(connectionSource, BiBean.class, true);
            onCreate(database, connectionSource);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "obterex db create error");
        }
    }

    /**
     * 添加字段的错误类型是duplicate column exception,异常分两种情况：
     * 1、若先前已经添加了字段则会报duplicate异常；
     * 2、若先前没有添加则不会报异常。
     */
    private void addColumn(SQLiteDatabase db, String table, String column, String typeAndConstraint) {
        // Probes the column with a one-row select; if the query throws, the column is taken to be
        // missing and ALTER TABLE adds it, with any failure there ignored.
        try {
            Cursor cursor = db.rawQuery("select " + column + " from " + table + " limit 0,1", new String[]{

            });
            if (cursor == null) {
                return;
            }
            cursor.close();
        } catch (Exception e) {
            try {
                db.execSQL("alter table " + table + " add " + column + " " + typeAndConstraint);
            } catch (Exception e2) {
            }
        }
    }
    private void addInVersion(SQLiteDatabase db) {
        addColumn(db, "User", "net", "VARCHAR");
        addColumn(db, "User", "net_id", "VARCHAR");
        addColumn(db, "User", "msg", "VARCHAR");
        addColumn(db, "User", "rcToken", "VARCHAR");
    }

    /**
     * Synchronized so concurrent callers see one cache; the first request per class fetches the
     * DAO from ORMLite and later requests reuse it.
     */
    public synchronized <T, ID>Dao<T, ID> getBeanDao(Class<T> clazz) throws SQLException {
        Dao<T, ID> dao = null;
        String className = clazz.getSimpleName();

        if (daos.containsKey(className)) {
            dao = daos.get(className);
        } else {
            dao = super.getDao(clazz);
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        // Clearing after closing stops later calls from reusing DAOs bound to the closed
        // connection.
        super.close();

        if (daos != null) {
            daos.clear();
        }
    }
}
