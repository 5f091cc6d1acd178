/*
 * Gives callers one object for both ORMLite entity operations and raw SQL on the same database.
 * The constructor builds an ORMImp and an SQLImp around the same VcomDatabaseHelper. Every
 * interface method forwards to one of them, so observers, DAOs and transactions are whatever those
 * delegates provide. Entity arguments typed as Object are cast unchecked to T before forwarding,
 * so a wrong entity type surfaces inside the delegate rather than here. Only the two query-builder
 * methods go to the helper directly.
 */
package com.valrivel.common.orm.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.valrivel.common.orm.ORMImp;
import com.valrivel.common.orm.ORMInterface;
import com.valrivel.common.orm.SQLImp;
import com.valrivel.common.orm.SQLInterface;

import java.sql.SQLException;
import java.util.List;

public class VcomDBO<T>  implements ORMInterface<T>,SQLInterface<T> {
    private VcomDatabaseHelper databaseHelper;
    /**
     * Receives the table, entity, observer and DAO calls.
     */
    private ORMInterface<T> dboi ;
    /**
     * Receives the raw SQL calls and direct database access.
     */
    private SQLInterface<T> sqldboi;
    public VcomDBO(VcomDatabaseHelper helper){
        this.databaseHelper=helper;
        dboi =new ORMImp<T>(databaseHelper);
        sqldboi =new SQLImp<T>(databaseHelper);
    }

    @Override
    public void registerObserver(DaoObserver o) {
        dboi.registerObserver(o);
    }

    @Override
    public void unregisterObserver(DaoObserver o) {
        dboi.unregisterObserver(o);
    }

    @Override
    public int createTable(Class cls) {
        return dboi.createTable(cls);
    }

    @Override
    public int dropTable(Class cls) {
        return dboi.dropTable(cls);
    }
    @Override
    public int insert( Class cls,Object entity) {
        // The cast to T is erased at runtime, so it never rejects an entity here.
        return dboi.insert(cls,(T) entity);
    }

    @Override
    public int insert(Class cls, List list) {
        return dboi.insert(cls,list);
    }

    @Override
    public int delete(Class cls,DeleteBuilder builder) {
        return dboi.delete(cls,builder);
    }


    @Override
    public int update(Class cls,UpdateBuilder builder) {
        return dboi.update(cls,builder);
    }

    /**
     * Returns a fresh QueryBuilder from the helper's DAO for cls, to fill in and pass to queryList
     * or queryObject; returns null when the DAO cannot be created.
     */
    public QueryBuilder queryBuilder(Class cls){
        try {
            QueryBuilder builder = databaseHelper.getDao(cls).queryBuilder();
            return  builder;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  null;
    }
    /**
     * Behaves like queryBuilder, reaching the helper through its getter instead of the field.
     */
    public QueryBuilder getQueryBuilder(Class cls){
        try {
            QueryBuilder builder = this.getdatabaseHelper().getDao(cls).queryBuilder();
            return  builder;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return  null;
    }

    @Override
    public List queryList(Class cls,QueryBuilder builder) {
        return dboi.queryList(cls,builder);
    }

    @Override
    public T queryObject(Class cls,QueryBuilder builder) {
        return dboi.queryObject(cls,builder);
    }

    @Override
    public int insertOrUpdate( Class cls,Object entity) {
        return dboi.insertOrUpdate(cls,(T) entity);
    }

    @Override
    public int insertOrUpdate(Class<T> cls,List<T> list) {
        return dboi.insertOrUpdate(cls,list);
    }

    /**
     * Exposes the helper shared with both delegates, so work done through it hits the same
     * database.
     */
    public VcomDatabaseHelper getdatabaseHelper(){
        return databaseHelper;
    }
    @Override
    public int delete( Class cls,Object entity) {
        return dboi.delete(cls,(T) entity);
    }
    @Override
    public int update(Class cls,Object entity) {
        return dboi.update(cls,(T) entity);
    }

    @Override
    public RuntimeExceptionDao getDao(Class cls) {
        return dboi.getDao(cls);
    }



    @Override
    public SQLiteDatabase getReadableDatabase() {
        return sqldboi.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return sqldboi.getWritableDatabase();
    }

    @Override
    public int sqlDelete(String table, String whereClause, String[] whereArgs) {
        return sqldboi.sqlDelete(table, whereClause, whereArgs);
    }

    @Override
    public boolean sqlExecSQL(String sql) {
        return sqldboi.sqlExecSQL(sql);
    }

    @Override
    public long sqlInsert(String table, String nullColumnHack, ContentValues values) {
        return sqldboi.sqlInsert(table, nullColumnHack, values);
    }

    @Override
    public List<ArrayMap> sqlQueryObjectList(String sql) {
        return sqldboi.sqlQueryObjectList(sql);
    }
    @Override
    public List sqlQueryObjectList(String sql,Class cls){
        return sqldboi.sqlQueryObjectList(sql,cls);
    }

    @Override
    public int sqlUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return sqldboi.sqlUpdate(table, values, whereClause, whereArgs);
    }
}
