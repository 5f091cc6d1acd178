/*
 * Wraps ORMLite table and row operations behind ORMInterface, using the database helper for
 * connection sources and DAOs, and returns row counts or query results. Most writes that succeed
 * call notifyChanges, which calls onChange synchronously on every registered DaoObserver.
 * Observers are stored as keys of a lazily created ConcurrentHashMap that serves as a set.
 * Builder-based and table operations catch exceptions and return 0 or null, while the
 * single-object writes go through RuntimeExceptionDao, so their failures propagate unchecked.
 */
package com.valrivel.common.orm;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.valrivel.common.orm.api.VcomDatabaseHelper;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: ORM接口实现类  T
 */
public class ORMImp<T> implements ORMInterface {
    private VcomDatabaseHelper databaseHelper;

    public ORMImp(VcomDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * "IfNotExists" makes repeated calls harmless; any exception is logged and yields 0.
     */
    @Override
    public int createTable(Class cls) {
        int res = 0;
        try {
            res = TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), cls);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
        return res;
    }

    /**
     * Observers are notified only when the delete succeeds; on SQLException the result stays 0 and
     * there is no notification.
     */
    @Override
    public int delete(Class cls, DeleteBuilder deleteBuilder) {
        int res = 0;
        try {
            res = deleteBuilder.delete();
            notifyChanges();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * RuntimeExceptionDao turns SQL failures into runtime exceptions, so a failure here reaches
     * the caller and skips notifyChanges.
     */
    @Override
    public int delete(Class cls, Object obj) {
        RuntimeExceptionDao dao = databaseHelper.getRuntimeExceptionDao(cls);
        int res = dao.delete(obj);
        notifyChanges();
        return res;
    }

    @Override
    public int dropTable(Class cls) {
        int res = 0;
        try {
            // The true argument tells ORMLite to ignore errors during the drop.
            res = TableUtils.dropTable(databaseHelper.getConnectionSource(), cls, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public RuntimeExceptionDao getDao(Class cls) {
        return databaseHelper.getRuntimeExceptionDao(cls);
    }

    /**
     * Sends no notification, which lets the list variant notify only once after its loop.
     */
    @Override
    public int insert(Class cls, Object data) {
        RuntimeExceptionDao dao = databaseHelper.getRuntimeExceptionDao(cls);
        return dao.create(data);
    }

    /**
     * If any item fails, the method returns 0 even though earlier rows stay inserted: with 3 items
     * and a failure on the second, the first row remains and 0 is returned. An empty list still
     * notifies once and returns 0.
     */
    @Override
    public int insert(Class cls, List list) {
        int res = 0;
        try {
            for (int i = 0; i < list.size(); i++) {
                insert(cls, list.get(i));
                res++;
            }
            notifyChanges();
            return res;
        } catch (Exception e) {
            Log.e("CommonLib dao异常", e.getMessage());
            return 0;
        }
    }

    @Override
    public int insertOrUpdate(Class cls, Object data) {
        int changedNum = databaseHelper.getRuntimeExceptionDao(cls).createOrUpdate(data).getNumLinesChanged();
        notifyChanges();
        return changedNum;
    }

    /**
     * Each item notifies through the single-object overload and then once more after the loop, so
     * n items produce n + 1 notifications.
     */
    @Override
    public int insertOrUpdate(Class cls, List list) {
        int res = 0;
        try {
            for (int i = 0; i < list.size(); i++) {
                insertOrUpdate(cls, list.get(i));
                res++;
            }
            notifyChanges();
            return res;
        } catch (Exception e) {
            Log.e("CommonLib dao异常", e.getMessage());
            return 0;
        }

    }

    /**
     * Returns null on failure, which callers can tell apart from an empty result list.
     */
    @Override
    public List<T> queryList(Class cls, QueryBuilder sqlQuery) {
        List<T> list = null;
        try {
            list = databaseHelper.getDao(cls).query(sqlQuery.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null both when the query fails and when it matches no rows.
     */
    @Override
    public T queryObject(Class cls, QueryBuilder sqlQuery) {
        List<T> list = queryList(cls, sqlQuery);
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }


    @Override
    public int update(Class cls, UpdateBuilder updateBuilder) {
        int res = 0;
        try {
            res = updateBuilder.update();
            notifyChanges();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public int update(Class cls, Object data) {
        RuntimeExceptionDao dao = databaseHelper.getRuntimeExceptionDao(cls);
        int ret = dao.update(data);
        notifyChanges();
        return ret;
    }

    /**
     * A no-op until the first observer registers; the map's iterator tolerates concurrent register
     * and unregister calls without throwing.
     */
    public void notifyChanges() {
        if (daoObserverMap != null) {
            Iterator<DaoObserver> iterator = daoObserverMap.keySet().iterator();
            while (iterator.hasNext()) {
                DaoObserver changeMonitor = iterator.next();
                changeMonitor.onChange();
            }
        }
    }



    private ConcurrentHashMap<DaoObserver, Object> daoObserverMap;

    /**
     * Double-checked creation builds the map only once; registering the same observer again
     * replaces its entry, so it is still notified once per change.
     */
    public void registerObserver(DaoObserver observer) {
        if (daoObserverMap == null) {
            synchronized (this) {
                if (daoObserverMap == null)
                    daoObserverMap = new ConcurrentHashMap<DaoObserver, Object>();
            }
        }

        daoObserverMap.put(observer, constantObject);
    }

    /**
     * Placeholder value for every entry, because ConcurrentHashMap rejects null values.
     */
    private static final Object constantObject = new Object();

    @Override
    public void unregisterObserver(DaoObserver observer) {
        // Nothing to remove if no observer has ever been registered.
        if (daoObserverMap != null) {
            synchronized (daoObserverMap) {
                daoObserverMap.remove(observer);
            }
        }
    }


}
