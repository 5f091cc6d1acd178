/*
 * Keeps one StudentInfo record in its own table through AppDatabase, behind an eagerly created
 * singleton. Saving drops and recreates the table before inserting, so only the latest record
 * stays. Clearing drops the table, and reading turns any exception into null.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.StudentInfo;

public class StudentInfoManager {
    private static StudentInfoManager instance = new StudentInfoManager();
    public static StudentInfoManager getInstance() {
        return instance;
    }

    public StudentInfo getStudentInfo(Context context){
        try {
            QueryBuilder queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(StudentInfo.class);
            return (StudentInfo) AppDatabase.getInstance(context).queryObject(StudentInfo.class, queryBuilder);
        }catch (Exception e){
            return null;
        }

    }

    public void saveStudentInfo(Context context,StudentInfo studentInfo){
        try {
            // Errors from dropping or creating the table are ignored, so the insert below is still
            // attempted.
            AppDatabase.getInstance(context).dropTable(StudentInfo.class);
            AppDatabase.getInstance(context).createTable(StudentInfo.class);
        }catch (Exception e){

        }
        try {
            AppDatabase.getInstance(context).insertOrUpdate(StudentInfo.class,studentInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void clearStudentInfo(Context context){
        try {
            AppDatabase.getInstance(context).dropTable(StudentInfo.class);
        }catch (Exception e){

        }
    }

}
