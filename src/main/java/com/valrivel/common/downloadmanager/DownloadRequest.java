/*
 * Describes one download. The constructor passes the parsed URL to the base request and keeps the
 * raw URL and listener, which DownloadUtils.doRequest reads when it starts the download.
 * setDestinationDir makes sure the public external-storage folder exists before pointing the
 * request into it.
 */
package com.valrivel.common.downloadmanager;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DownloadRequest extends DownloadManager.Request{
    public String mUrl			= null;
    public DownloadUtils.DLRequestListener mListener = null;
    
    public DownloadRequest( String url , DownloadUtils.DLRequestListener listener ) {
        super( Uri.parse(url) );
        mUrl = url;
        mListener  = listener;
    }
    private boolean isFolderExist( String dir ){
        boolean res = false;
        File femp = Environment.getExternalStoragePublicDirectory( dir );
        Log.v( "DownloadRequest" , "folder: " + femp.toString() );
        // A missing folder, or a plain file in its place, leads to mkdirs. The result of mkdirs is
        // false when nothing was created, and it decides whether a destination is set.
        if( !femp.exists() || !femp.isDirectory()  ){
            res = femp.mkdirs();
        }else{
            res = true;
        }
        return res;
    }
    public boolean setDestinationDir( String strDir , String strFile ){
        boolean res = false;
        if( isFolderExist( strDir ) ){
            this.setDestinationInExternalPublicDir( strDir, strFile );
            res = true;
        }
        return res;
    }
}
