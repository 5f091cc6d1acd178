/*
 * Wraps one shared download manager so the app can start, pause, resume, restart and cancel
 * downloads and hear about them through a DLRequestListener. init must run first; until then
 * doRequest and doDownlaod return -1 and the pause, resume, restart and cancel methods do nothing.
 * A download first looks for an existing entry with the same URL and reuses it, otherwise it
 * enqueues a new request; then a content observer is registered on a cursor for that id. Each
 * change notification re-reads the row and turns its status into onStart, onProcess, onPaused,
 * onSuccess or onFailure calls. One current id, callback and cursor are tracked at a time.
 */
package com.valrivel.common.downloadmanager;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.valrivel.common.downloadmanager.downloads.DownloadService;

import java.io.File;
import java.net.URLDecoder;

public class DownloadUtils {
    public static String tag        = "DownloadUtils";
    
    /**
     * Codes this class passes to onFailure on its own account: ERROR_UNKNOWN for an unusable id or
     * an exception while reading status, and ERROR_FILE_ERROR when a finished file is missing.
     * Failed rows pass their own reason value instead.
     */
    public static class ErrorReason{
        public static final int ERROR_UNKNOWN               = 1000;
        public static final int ERROR_FILE_ERROR            = 1001;
        public static final int ERROR_UNHANDLED_HTTP_CODE   = 1002;
        public static final int ERROR_HTTP_DATA_ERROR       = 1004;
        public static final int ERROR_TOO_MANY_REDIRECTS    = 1005;
        public static final int ERROR_INSUFFICIENT_SPACE    = 1006;
        public static final int ERROR_DEVICE_NOT_FOUND      = 1007;
        public static final int ERROR_CANNOT_RESUME         = 1008;
        public static final int ERROR_FILE_ALREADY_EXISTS   = 1009;
    };
    
    public static class PausedReason{
        public static int PAUSED_BY_RETRY           = 1;
        public static int PAUSED_BY_WAIT_NETWORK    = 2;
        public static int PAUSED_BY_NON_WIFI        = 3;
        public static int PAUSED_BY_UNKNOWN         = 4;
    };
    
    private DownloadManager mDownloadManager                = null;
    private Context         mContext                        = null;
    /**
     * Folder under public external storage for downloads built here. A non-empty dir passed to
     * download replaces it, and the new value sticks for later calls.
     */
    private String          mSaveDir                        = "/download/";
    private DLRequestListener  mCallback                    = null;
    /**
     * Cursor on the current download's row that carries mListener. At most one is open, and
     * closeContentListener unregisters it, closes it and sets it back to null.
     */
    private Cursor          mCursor                         = null;
    /**
     * Id of the current download, or -1 before any is found or enqueued. It is set by
     * checkPausedList or startDownload and read by the *Current methods and by every status query.
     */
    private long            mIds                            = -1;
    /**
     * Status and local URI of the row matched by checkPausedList. download reads them to choose
     * between resuming, reporting success or downloading again.
     */
    private int             mStatusFlags                    = 0;
    private String          mLocalUri                       = "";
    private DownloadContentObserver
                            mListener                       = new DownloadContentObserver();
    /**
     * Caller-built request, set by doRequest and cleared by doDownlaod. When it is present,
     * startDownload enqueues it as is instead of building one.
     */
    private DownloadRequest mRequest                        = null;
    /**
     * Total size already reported through onStart. A value of 0 means it is not yet reported for
     * the current download, so both entry points reset it.
     */
    private int             mCurrentFileSize                = 0;
    protected static DownloadUtils sInstance                       = null;
    
    /**
     * Starts the given request with its own URL and listener. dir is null, so mSaveDir keeps its
     * last value. The returned id is whatever download left in mIds, which is an older entry's id
     * when the URL was already known.
     */
    public static long doRequest( DownloadRequest request ){
        long id = -1;
        if( sInstance == null ){
            Log.e( tag , "DownloadUtils Instance isn't init." );
            return id;
        }
        
        sInstance.mCurrentFileSize = 0;
        sInstance.mRequest  = request;
        sInstance.download( sInstance.mRequest.mUrl , null , sInstance.mRequest.mListener );
        id = sInstance.mIds;
        
        return id;
    }
    
    
    
    /**
     * Same flow as doRequest, but with no prepared request. startDownload therefore builds one
     * that saves into dir, or into the previous folder when dir is null or empty, under the file
     * name taken from the URL.
     */
    public static long doDownlaod( String url , String dir , DLRequestListener callback ){
        long id = -1;
        if( sInstance == null ){
            return id;
        }
        
        sInstance.mCurrentFileSize = 0;
        sInstance.mRequest  = null;
        sInstance.download( url , dir , callback );
        id = sInstance.mIds;
        
        return id;
    }
    
    public static void resume( long ids ){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.resumeDownload( ids );
    }
    
    /**
     * The *Current variants act on mIds, the last download started or found by download.
     */
    public static void resumeCurrent(){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.resumeDownload( sInstance.mIds );
    }
    
    public static void restartCurrent(){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.restartDownload( sInstance.mIds );
    }
    
    public static void restart( long ids ){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.restartDownload( ids );
    }
    
    public static void pause( long ids ){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.pauseDownload( ids );
    }
    
    public static void pauseCurrent(){
        if( sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.pauseDownload( sInstance.mIds );
    }
    
    /**
     * Removing a download also closes the status cursor and observer, so no more callbacks arrive
     * until the next download call.
     */
    public static void cancel( long ids ){
        if( ids == -1 || sInstance == null ){
            return;
        }
        
        sInstance.mDownloadManager.remove( ids );
        sInstance.closeContentListener();
    }
    
    public static void cancelCurrent(){
        if( sInstance == null || sInstance.mIds == -1 ){
            return;
        }
        
        sInstance.mDownloadManager.remove( sInstance.mIds );
        sInstance.closeContentListener();
    }
    
    public static void cancelAll(){
    }
    
    
    
    public interface DLRequestListener{
        /**
         * <p>Summary:</p>
         * save in completed list
         * @param file
         */
        public void onSuccess( File file );
        /**
         * <p>Summary:</p>
         * stop in paused list
         * @param reason
         */
        public void onPaused( int reason );

        /**
         * <p>Summary:</p>
         * percent : 0~100
         * @param percent
         */
        public void onProcess( int percent );
        /**
         * <p>Summary:</p>
         * error
         * @param reason
         */
        public void onFailure( int reason );
        /**
         * Called with the total size in bytes the first time a running download reports a positive
         * size, before its first onProcess.
         */
        public void onStart( int length );
    }
    

    /**
     * Relays each change notification on the observed cursor to queryDownloadsStatus. The
     * no-argument Handler binds to the Looper of the thread that constructs DownloadUtils, so init
     * needs a thread with a Looper, and status callbacks run on that thread.
     */
    private class DownloadContentObserver extends ContentObserver{

        public DownloadContentObserver() {
            super( new Handler() );
        }
        
        @Override
        public void onChange(boolean selfChange) {
            queryDownloadsStatus();
        }
        
    }

    
    /**
     * Builds the manager on the app's content resolver and package name, then starts
     * DownloadService.
     */
    private DownloadUtils( Context context ) {
        mContext = context;
        mDownloadManager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
        startDownloadService();
    }
    /**
     * Creates the shared instance once; later calls are ignored whatever context they pass.
     */
    public static void init( Context context ) {
        if( sInstance == null ){
            sInstance = new DownloadUtils( context );
        }
    }
    private void startDownloadService() {
        Intent intent = new Intent();
        intent.setClass(mContext, DownloadService.class);
        mContext.startService(intent);
    }
    /**
     * <p>Summary:</p>
     * returns the last path segment of the url without its query string
     * @param url
     */
    public static String getFileNameByUrl( String url  ){
        String formatName  = url.substring( url.lastIndexOf("/") + 1 );
        int pos  = formatName.indexOf("?");
        if( pos == -1 ){
            return formatName;
        }else{
            return formatName.substring( 0 , pos );
        }
    }
    
    /**
     * Queries the manager for the row with this id; the caller must close the returned cursor.
     */
    private Cursor getCursorByIds( long ids ){
        Cursor cursor   = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(ids);
        cursor = mDownloadManager.query(query);
        return cursor;
    }
    
    /**
     * Scans entries that are paused, pending, running or successful (the status flags are OR-ed,
     * and failed entries are left out). It takes the first entry whose stored URI the requested
     * url ends with and copies that entry's id, status and local URI into the fields. With no
     * match those fields keep their earlier values and false is returned.
     */
    private boolean checkPausedList( String url ){
        boolean isFind  = false;
        Cursor cur      = null;
        String tmpUrl   = "";
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL );
        cur  = mDownloadManager.query( query );
        while ( cur != null && cur.moveToNext() ) {
            tmpUrl  = cur.getString( cur.getColumnIndex( DownloadManager.COLUMN_URI ) );
            Log.v( tag , "tmpUrl: " + tmpUrl );
            Log.v( tag , "   url: " + url );
            if( url.toString().endsWith( tmpUrl ) ){
                isFind  = true;
                mIds    = cur.getInt( cur.getColumnIndex( DownloadManager.COLUMN_ID ) );
                mStatusFlags = cur.getInt( cur.getColumnIndex( DownloadManager.COLUMN_STATUS ) );
                mLocalUri   = cur.getString( cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI ) );
                break;
            }
        }
        if ( cur != null ) {
            cur.close();
        }
        return isFind;
    }
    
    /**
     * <p>Summary:</p>
     * 1)check if the download url is already known to the download manager
     * 2)if so, resume it or report the completed file
     * 3)if not, start a new download
     */
    private void download( String url, String dir , DLRequestListener callback ) {
        // The new callback replaces any earlier one, so a previous download's listener stops
        // hearing about changes.
        mCallback   = callback;
        if( dir != null && dir.length() != 0 ){
            mSaveDir    = dir;
        }
        
        // A known URL is reused. Paused or pending entries are resumed. A finished entry whose
        // file still exists is reported at once through onSuccess, without observing. A finished
        // entry whose file is gone is removed and downloaded again. A running entry falls to
        // default and is only observed.
        if( checkPausedList( url ) ){
            Log.i( tag , "download url is exist!" );
            // The id read from the matched row is checked here; -1 is reported as ERROR_UNKNOWN
            // and nothing is observed.
            if( mIds == -1 ){
                mCallback.onFailure( ErrorReason.ERROR_UNKNOWN );
                return;
            }
            Log.v( tag , "mStatusFlags: " + Integer.toString( mStatusFlags ) );
            switch ( mStatusFlags ) {
            case DownloadManager.STATUS_PAUSED:
                mDownloadManager.resumeDownload(mIds);
                break;
            case DownloadManager.STATUS_PENDING:
                mDownloadManager.resumeDownload(mIds);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                Log.v( tag , "mLocalUri: " + mLocalUri );
                
                File file   = new File( getLocationPath( mLocalUri ) );
                if( file == null || !file.exists() ){
                    mDownloadManager.remove( mIds );
                    mIds = startDownload( url , mCallback );
                }else{
                    mCallback.onSuccess( file );
                    return;
                }
                break;
            default:
                break;
            }
        }else{
            mIds = startDownload( url, mCallback );
        }

        // Reached on every path except the immediate success and the -1 failure, so the current id
        // is always watched afterwards.
        openContentListener();
    }
    
    private String getLocationPath( String path ){
        if( path.startsWith("file://") )
        {
            path = path.substring( 7 );
        }
        path    = URLDecoder.decode(path);
        return path;
    }
    
    /**
     * Returns the id from enqueue. A request built here downloads only over Wi-Fi and never while
     * roaming. It also shows no running notification and is hidden from the downloads list.
     */
    private long startDownload(String url, DLRequestListener callback ) {
        long result = -1;
        if( mRequest != null ){
            result  = mDownloadManager.enqueue( mRequest );
        }else{
            DownloadRequest request = new DownloadRequest( url , callback );
            request.setDestinationDir(mSaveDir, getFileNameByUrl( url ) );
            request.setAllowedNetworkTypes(DownloadRequest.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setShowRunningNotification(false);
            request.setDescription( "Just for test" );
            request.setVisibleInDownloadsUi(false);
            result  = mDownloadManager.enqueue(request);
        }
        return result;
    }
    
    /**
     * Closes any previous cursor so only one observer is registered. It then opens a cursor on
     * mIds whose content changes call queryDownloadsStatus.
     */
    private void openContentListener(){
        if( mCursor != null ){
            closeContentListener();
        }
        mCursor = getCursorByIds( mIds );
        if( mCursor != null ){
            mCursor.registerContentObserver( mListener );
        }
    }
    
    /**
     * Does nothing when no cursor is open. Otherwise it unregisters the observer before closing
     * the cursor, so no further notifications arrive.
     */
    private void closeContentListener(){
        if( mCursor != null ){
            mCursor.unregisterContentObserver( mListener );
            mCursor.close();
            mCursor = null;
        }
    }
    
    /**
     * Reads the current row once per change notification and maps its status to callbacks.
     */
    private void queryDownloadsStatus() {
        long totalSize  = 0;
        long soFarSize  = 0;
        Cursor cur  = getCursorByIds( mIds );
        if (cur != null) {
            try{
                if (cur.moveToFirst()) {
                    // Download status.
                    int status = cur.getInt( cur.getColumnIndex(DownloadManager.COLUMN_STATUS ) );
                    int reasonId = cur.getColumnIndex( DownloadManager.COLUMN_REASON );
                    int titleId = cur.getColumnIndex( DownloadManager.COLUMN_TITLE );
                    int totalId = cur.getColumnIndex( DownloadManager.COLUMN_TOTAL_SIZE_BYTES );
                    int soFarId = cur.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR );
                    String title = cur.getString( titleId );
                    // Sizes are read as int. onStart and progress both wait for a positive total,
                    // which also keeps the division below from dividing by zero.
                    totalSize = cur.getInt( totalId );
                    soFarSize = cur.getInt( soFarId );
                    String localUri = cur.getString( cur.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
                    int reason  = cur.getInt( reasonId );
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append("\n");
                    sb.append("Downloaded ").append(soFarSize)
                            .append(" / ").append(totalSize);

                    switch(status){
                    // PAUSED has no break and falls into the PENDING branch, so both report
                    // onPaused with the row's reason column.
                    case DownloadManager.STATUS_PAUSED:
                        Log.v( tag , "STATUS_PAUSED" );
                    case DownloadManager.STATUS_PENDING:
                        Log.v( tag , "STATUS_PENDING" );
                        Log.v( tag , "pending reason: " + reason );
                        mCallback.onPaused( reason );
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        // report the file size once, then the progress
                        if( mCurrentFileSize == 0 && totalSize > 0 ){
                            mCurrentFileSize   = (int)totalSize;
                            mCallback.onStart( mCurrentFileSize );
                        }
                        if( totalSize > 0 ){
                            // Example: 512 of 2048 bytes gives 512*100/2048 = 25. The product is
                            // computed in long, so large sizes do not overflow before the
                            // division.
                            int percent = (int)(soFarSize * 100 / totalSize);
                            mCallback.onProcess( percent );
                        }
                        break;
                    // A success whose file is missing removes the entry and reports
                    // ERROR_FILE_ERROR; in both cases observation ends here.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.v( tag , "finish!" );
                        File file   = new File( getLocationPath( localUri ) );
                        if( file != null && file.exists() ){
                            mCallback.onSuccess( file );
                        }else{
                            mDownloadManager.remove( mIds );
                            mCallback.onFailure( ErrorReason.ERROR_FILE_ERROR );
                        }
                        closeContentListener();
                        break;
                    // The row's reason value goes to onFailure unchanged, and the entry is removed
                    // so the same URL starts afresh next time.
                    case DownloadManager.STATUS_FAILED:
                        Log.v( tag , "load error! reason: "+ Integer.toString( reason ) );
                        mDownloadManager.remove(mIds);
                        mCallback.onFailure( reason );
                        closeContentListener();
                        break;
                    }
                }
            }catch( Exception e ){
                mDownloadManager.remove(mIds);
                mCallback.onFailure( ErrorReason.ERROR_UNKNOWN );
                closeContentListener();
            }finally{
                if ( cur != null ) {
                    cur.close();
                }
            }
        }
    }

}
