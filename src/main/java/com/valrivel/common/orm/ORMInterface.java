/*
 * Declares ORMLite table and row operations keyed by entity class, plus observer registration for
 * change notices. It also offers direct access to the per-class DAO for anything the other methods
 * don't cover.
 */
package com.valrivel.common.orm;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;

/**
 * ORM operations on the tables of one helper.
 */
public interface ORMInterface<T> {

    /** Told after every write made through the interface. */
    interface DaoObserver {
        void onChange();
    }

    void registerObserver(DaoObserver observer);

    void unregisterObserver(DaoObserver observer);

    int createTable(Class cls);

    int dropTable(Class cls);

    int insert(Class cls, T entity);

    int insert(Class cls, List list);

    int delete(Class cls, DeleteBuilder builder);

    int delete(Class cls, T entity);

    int update(Class cls, UpdateBuilder builder);

    int update(Class cls, T entity);

    List queryList(Class cls, QueryBuilder builder);

    T queryObject(Class cls, QueryBuilder builder);

    int insertOrUpdate(Class cls, T entity);

    /**
     * Unlike insert(Class, List), this list variant is typed to the entity class T.
     */
    int insertOrUpdate(Class<T> cls, List<T> list);

    /**
     * Returns the ORMLite DAO for the given entity class, for operations beyond those declared
     * here.
     */
    RuntimeExceptionDao getDao(Class cls);
}
