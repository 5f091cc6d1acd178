/*
 * Runs raw SQL against the SQLite database owned by a shared VcomDatabaseHelper, beside the ORM's
 * DAO layer. Each write method opens the writable database and wraps its one statement in its own
 * transaction. The transaction is marked successful only after the statement returns, so a thrown
 * exception lets endTransaction roll it back. Reads go through rawQuery and either turn each row
 * into a map of column name to text, or fill new instances of a given class through their setters
 * by reflection. Errors are printed and swallowed, so callers get 0, false or an empty or partial
 * list rather than an exception.
 */
package com.valrivel.common.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SQLImp<T>  implements SQLInterface<T> {
    /**
     * Supplies both the SQLite connections and the ORMLite connection source used to resolve
     * annotated column names.
     */
    private VcomDatabaseHelper databaseHelper;
    public SQLImp(VcomDatabaseHelper databaseHelper) {
        super();
        this.databaseHelper = databaseHelper;
    }
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }
    @Override
    public  int sqlDelete(String table, String whereClause,String[] whereArgs){
        int npreLink=0;
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            int count = db.delete(table, whereClause,whereArgs);
            npreLink = count;
            // Reached only when delete returned normally; skipping it makes endTransaction in the
            // finally block roll the delete back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // db is still null when getWritableDatabase itself threw, and then there is no
            // transaction to end.
            if (db != null)
                db.endTransaction();
        }
        return npreLink;
    }

    @Override
    public  boolean sqlExecSQL(String sql){
        boolean result=false;
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
        return result;
    }

    @Override
    public  long sqlInsert(String table, String nullColumnHack, ContentValues values){
        SQLiteDatabase db = null;
        long idResult=0;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            long idTemp = db.insert(table, nullColumnHack, values);
            idResult = idTemp;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (db != null)
                db.endTransaction();
        }
        return idResult;
    }

    @Override
    public  List<ArrayMap> sqlQueryObjectList(String sql){
        List<ArrayMap> resultList=new ArrayList<ArrayMap>();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            // No selection arguments are bound, so sql must be complete; any exception stops
            // reading silently and returns the rows gathered so far.
            cursor= database.rawQuery(sql,null);
            ArrayMap map=null;
            while (cursor.moveToNext())
            {
                map=new ArrayMap();
                String[] columes= cursor.getColumnNames();
                for(int i=0;i<columes.length;i++) {
                    String colume=columes[i];
                    int columnIndex = cursor.getColumnIndexOrThrow(colume);
                    String columeValue = cursor.getString(columnIndex);
                    map.put(colume, columeValue);
                }
                resultList.add(map);
            }
        }catch (Exception e){}
        finally {
            if (cursor != null)
                cursor.close();
        }
        return resultList;
    }
    @Override
    public  List<?> sqlQueryObjectList(String sql,Class cls){
        List<Object> resultList=new ArrayList<Object>();
        Cursor cursor=null;
        Object object=null;

        try {
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            cursor= database.rawQuery(sql,null);
            // Pointing object at the cursor right after the query lets the finally block close it
            // even when no row is read.
            object=cursor;
            while (cursor.moveToNext())
            {
                object = cls.newInstance();
                //获取类中的字段。
                Field[] fields=cls.getDeclaredFields();
                for(int i=0;i<fields.length;i++){
                    //获取字段名，并拼出对应的setter名称
                    Field field=fields[i];
                    String nameField=field.getName();
                    // Capitalises the first letter of the field name, so a field count maps to
                    // setCount.
                    String methodNameSet="set"+nameField.substring(0, 1).toUpperCase()+nameField.substring(1);
                    try{
                        //获取方法名。例如：setName
                        Method method=cls.getDeclaredMethod(methodNameSet, field.getType());
                        //获取字段类型。例如：setName()其中的参数。
                        String clsField=field.getType().getSimpleName();
                        // Branches on the simple type name; only String fields use the annotated
                        // column name.
                        if(clsField.indexOf("String")!=-1){
                            //注解名称
                            String annotationName= DatabaseFieldConfig.fromField(databaseHelper.getConnectionSource().getDatabaseType(),
                                    DatabaseTableConfig.fromClass(databaseHelper.getConnectionSource(),cls).getTableName(), field).getColumnName();
                            // Uses the column name configured on the field's ORMLite annotation,
                            // falling back to the field name when none is set.
                            if(annotationName==null)annotationName=nameField;
                            method.invoke(object, cursor.getString(cursor.getColumnIndexOrThrow(annotationName)));
                        }
                        else if(clsField.indexOf("Integer")!=-1||clsField.indexOf("int")!=-1){
                            // Looks the column up by the field name itself, not by any annotated
                            // column name.
                            method.invoke(object, cursor.getInt(cursor.getColumnIndexOrThrow(nameField)));
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                resultList.add(object);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (object != null)
                cursor.close();
        }
        return resultList;
    }
    @Override
    public  int sqlUpdate(String table, ContentValues values, String whereClause,String[] whereArgs){
        int npreLink=0;
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            int count = db.update(table, values, whereClause,whereArgs);
            npreLink = count;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (db != null)
                db.endTransaction();
        }
        return npreLink;
    }

}
