/*
 * Lazy singleton wrapping the local database that holds buffered BI events (BiBean) and user login
 * history. Each public operation follows one pattern: bump helperUseCount, borrow the shared
 * helper from OpenHelperManager, run a DAO call, then call releaseHelper in finally. This returns
 * every borrow even when the call fails. SQL errors are printed and swallowed; queries then return
 * null and boolean methods return false.
 */
package com.obterex.sdk.db;

import android.content.Context;

import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.UserLoginHistory;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ObterexDBInstance {
    private static final String TAG = "DBInstance";
    /**
     * 记录正在使用数据库helper的操作数
     */
    private AtomicInteger helperUseCount = new AtomicInteger(0);
    /**
     * Created on the first getInstance call under the class lock and kept for the life of the
     * process.
     */
    private static ObterexDBInstance INSTANCE;
    /**
     * Overwritten by every operation with the helper it borrows; it is not kept open between
     * calls.
     */
    private ObterexDBHelper mDBHelper;
    private Context mContext;

    private ObterexDBInstance() {
        // Needs a current activity at first use; keeping only the application context avoids
        // holding on to that activity.
        mContext = ContextUtils.getCurrentActivity().getApplicationContext();
    }

    public static synchronized ObterexDBInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ObterexDBInstance();
        }
        return INSTANCE;
    }

    // region BI operation start --------------------------------------------
    public void addBiBean(BiBean bean) {
        LogUtil.e(TAG, "addBiBean:" + bean.toString());

        // Incremented before borrowing so the count covers the whole operation; releaseHelper in
        // finally lowers it again.
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            // createIfNotExists skips the insert when a row with the same id already exists.
            dao.createIfNotExists(bean);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public List<BiBean> getBiBeanByTime(int startTime, int endTime, EventTag eventTag) {
        helperUseCount.incrementAndGet();

        try {
            List<BiBean> biBeans = null;
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> queryBuilder = dao.queryBuilder();
            // With endTime zero or negative, rows match only if login_time is before startTime;
            // otherwise login_time must be after startTime and logout_time before endTime. A
            // non-null tag adds an equality test on its suffix, which is the value BiBaseEvent
            // stores.
            if (eventTag == null) {
                if (endTime <= 0) {
                    queryBuilder.where().lt("login_time", startTime);
                    biBeans = queryBuilder.query();
                } else {
                    queryBuilder.where().gt("login_time", startTime).and().lt("logout_time", endTime);
                    biBeans = queryBuilder.query();
                }
            } else {
                if (endTime <= 0) {
                    queryBuilder.where().lt("login_time", startTime).and().eq("tag", eventTag.getTagSuffix());
                    biBeans = queryBuilder.query();
                } else {
                    queryBuilder.where().gt("login_time", startTime).and().lt("logout_time", endTime)
                            .and().eq("tag", eventTag.getTagSuffix());
                    biBeans = queryBuilder.query();
                }
            }

            return biBeans;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        // Reached only after an SQLException, so null means failure while an empty list means no
        // match.
        return null;
    }

    public List<BiBean> getAllBiBeans() {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            List<BiBean> biBeans = dao.queryBuilder().query();
            return biBeans;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    public List<BiBean> getAllBiBeansByTag(EventTag eventTag) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> biBeanQueryBuilder = dao.queryBuilder();
            // eventTag must be non-null, since its suffix is read before the query runs.
            biBeanQueryBuilder.where().eq("tag", eventTag.getTagSuffix());
            List<BiBean> biBeans = biBeanQueryBuilder.query();
            return biBeans;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * 删除存在的时间超过逾期时间 更早的数据
     *
     * @param overTime 逾期时间
     */
    public boolean removeTimeOutBeans(long overTime) {
        helperUseCount.incrementAndGet();
        // Same clock and fallback that BiBaseEvent uses for its stored timestamp, so row ages
        // compare on one scale.
        long ts = SystemUtil.getAppLiveTime();
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        }

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            Where<BiBean, Integer> where = dao.queryBuilder().where();
            // Rows strictly older than now minus overTime are removed, e.g. ts 10,000,000 and
            // overTime 3,600,000 give a cutoff of 6,400,000.
            long cutoffTs = ts - overTime;
            List<BiBean> removeList = where.lt("time_stamp"
                    , cutoffTs
            ).query();
            if (removeList != null && removeList.size() > 0) {
                LogUtil.e(TAG, String.format("remove timeout data time%d ,removeCount%d"
                        , cutoffTs
                        , removeList.size()));
                dao.delete(removeList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        // Also true when nothing matched; only an SQLException yields false.
        return true;
    }

    public void deleteBiBeanById(int id) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            // Goes through the helper's cached DAO, unlike the other operations, which call getDao
            // directly.
            Dao<BiBean, Integer> dao = mDBHelper.getBeanDao(BiBean.class);
            dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public void deleteBiBeanByObject(BiBean biBean) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            dao.delete(biBean);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public void deleteBiBeanByAllObject(List<BiBean> beans) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            dao.delete(beans);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public void addUserInfo(UserLoginHistory bean) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<UserLoginHistory, String> dao = mDBHelper.getDao(UserLoginHistory.class);
            // The nested lookup borrows and releases the helper itself, so the use count briefly
            // reaches two; an existing fpid is updated, otherwise a new row is inserted.
            if (getUserHistoryById(bean.getFpid()) != null) {
                dao.createOrUpdate(bean);
            } else {
                dao.createIfNotExists(bean);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Returns null both for no match and for an SQLException, so callers cannot tell the two
     * apart.
     */
    public UserLoginHistory getUserHistoryById(String fpid) {
        helperUseCount.incrementAndGet();

        try {
            UserLoginHistory userLoginHistory = null;
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<UserLoginHistory, String> dao = mDBHelper.getDao(UserLoginHistory.class);
            QueryBuilder<UserLoginHistory, String> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("fpid", fpid);
            List<UserLoginHistory> loginHistorys = queryBuilder.query();
            // no stored history for this fpid
            if (loginHistorys == null || loginHistorys.isEmpty()) {
                return null;
            }
            // Only the first match is returned when several rows share the fpid.
            userLoginHistory = loginHistorys.get(0);

            return userLoginHistory;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    public boolean deleteUserHistoryById(String fpid) {
        helperUseCount.incrementAndGet();

        try {
            mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            Dao<UserLoginHistory, String> dao = mDBHelper.getBeanDao(UserLoginHistory.class);
            DeleteBuilder<UserLoginHistory, String> builder = dao.deleteBuilder();
            // Removes every row with this fpid; true is returned even if none existed.
            builder.where().eq("fpid", fpid);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        return true;
    }
    // endregion BI operation end --------------------------------------------

    /**
     * Each getHelper is matched by one releaseHelper; OpenHelperManager closes the helper when its
     * own count of users reaches zero.
     */
    private void releaseHelper() {
        // The guard keeps the local count from going below zero; the manager's release still runs
        // every time.
        if (helperUseCount.get() > 0) {
            helperUseCount.decrementAndGet();
        }
        OpenHelperManager.releaseHelper();
    }
}
