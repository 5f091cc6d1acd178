/*
 * Keeps named text contents in the file database as FileInfo rows, looked up by fileName, and
 * offers write, read, delete and find. Writes call findFileInfo first so that an existing row is
 * updated in place. All database access goes through the FileDbo singleton.
 */
package com.obteria.macyandlarry.database.filedb;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.filedb.sqlite.FileDbo;
import com.obteria.macyandlarry.database.filedb.entity.FileInfo;

public class FileStore {

    /**
     * Created eagerly when the class loads; the class holds no other state.
     */
    private static FileStore instance = new FileStore();

    public static FileStore getInstance() {
        return instance;
    }

    /**
     * 将文件内容写入数据库
     */
    private int upsertFile(Context context, String fileName, String fileContent) {

        // Reusing the found row lets insertOrUpdate update it instead of adding a second row with
        // the same name. The result is whatever count FileDbo reports.
        FileInfo fileInfo = findFileInfo(fileName);

        if (fileInfo == null) {
            fileInfo = new FileInfo();
        }

        fileInfo.setFileName(fileName);
        fileInfo.setFileContent(fileContent);

        int result = FileDbo.obtainInstance(context).insertOrUpdate(FileInfo.class, fileInfo);

        return result;
    }

    /**
     * 写文件
     */
    public int writeFile(Context context, String fileName, String fileContent) {
        try {
            // Retries once after any exception. If the second attempt also throws, the exception
            // reaches the caller.
            return upsertFile(context, fileName, fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            return upsertFile(context, fileName, fileContent);
        }
    }

    /**
     * 删除文件
     */
    public int deleteFile(String fileName) {

        // Stays 0 when no row matches or the delete fails.
        int result = 0;
        try {
            DeleteBuilder<FileInfo, String> db = FileDbo.obtainInstance(UxinApplication.getContext()).getDao(FileInfo.class).deleteBuilder();
            db.where().eq("fileName", fileName);

            result = FileDbo.obtainInstance(UxinApplication.getContext()).delete(FileInfo.class, db);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 读取文件内容
     */
    public String readFileContent(String fileName) {

        try {
            FileInfo fileInfo = findFileInfo(fileName);
            // An empty string stands for both a missing file and a failed read, so callers cannot
            // tell either case apart from empty content.
            if (fileInfo == null) {
                return "";
            }

            return fileInfo.getFileContent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 查找文件
     */
    public FileInfo findFileInfo(String fileName) {

        FileInfo fileInfo;
        try {
            // Uses the application context, while writeFile passes its own. FileDbo keeps one
            // instance, so whichever context first reaches obtainInstance builds it.
            QueryBuilder<FileInfo, String> queryBuilder = FileDbo.obtainInstance(UxinApplication.getContext()).getQueryBuilder(FileInfo.class);
            queryBuilder.where().eq("fileName", fileName);
            fileInfo = (FileInfo) FileDbo.obtainInstance(UxinApplication.getContext()).queryObject(FileInfo.class, queryBuilder);
            return fileInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned only after an exception.
        return null;
    }
}
