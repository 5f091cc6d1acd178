/*
 * Writes bitmaps as quality-100 JPEG files under the external storage root and returns the written
 * path, or an empty string when the write fails. saveBitmap always goes through getOrCreateFolder.
 * saveBitmapNamed builds its own directory when a folder name is given and falls back to
 * getOrCreateFolder otherwise. The static folderName is shared state: callers set it just before
 * getOrCreateFolder reads it.
 */
package com.cjt2325.cameralibrary.storage;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoStorage
{

	private static final File externalStorageRoot = Environment.getExternalStorageDirectory();
	private static String folderName = "JCamera";
	/**
	 * Last directory returned by getOrCreateFolder. It starts empty, so the first call always
	 * checks the file system.
	 */
	private static String cachedDir = "";
	private static final String appTag = "CJT";


	public static String saveBitmap(String folderName, Bitmap bitmap)
	{
		// Must be set before getOrCreateFolder runs, because that method reads only the static
		// field.
		PhotoStorage.folderName = folderName;
		String bitmapDir = getOrCreateFolder();
		String bitmapFileName;
		long currentTime = System.currentTimeMillis();
			// Named from the millisecond clock, e.g. "picture_1700000000000.jpg". Two saves in the
			// same millisecond get the same name, and FileOutputStream truncates the earlier file.
			bitmapFileName = "picture_" + currentTime + ".jpg"; 

		String filePathString = bitmapDir + File.separator + bitmapFileName;
		try
		{
			FileOutputStream outStream = new FileOutputStream(filePathString);
			BufferedOutputStream buffStream = new BufferedOutputStream(outStream);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffStream);
			buffStream.flush();
			buffStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Callers tell failure apart by the empty string rather than an exception.
			return "";
		} 
		return filePathString;
	}

	public static String saveBitmapNamed(String folderName, String fileName, Bitmap bitmap)
	{
		String bitmapDir;
		if (!TextUtils.isEmpty(folderName)){
			// No separator is inserted here, so root "/storage/emulated/0" plus "/Pics" gives
			// "/storage/emulated/0/Pics".
			bitmapDir = externalStorageRoot.getAbsolutePath() + folderName;
			File destDir = new File(bitmapDir);
			if (!destDir.exists()){
				boolean created = destDir.mkdirs();
				if (!created)
				 {
				 return "";
				 }
			}
		}else{
			PhotoStorage.folderName = folderName;
			bitmapDir = getOrCreateFolder();
		}

		String bitmapFileName;
		if (!TextUtils.isEmpty(fileName)){
			bitmapFileName = fileName;
		}else{
			bitmapFileName ="picture_" + System.currentTimeMillis(); 
		}
		

		// The directory and name are joined directly, and ".jpg" is always appended, so a fileName
		// "a.jpg" becomes "a.jpg.jpg".
		String filePathString = bitmapDir + bitmapFileName +".jpg";
		try
		{
			FileOutputStream outStream = new FileOutputStream(filePathString);
			BufferedOutputStream buffStream = new BufferedOutputStream(outStream);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffStream);
			buffStream.flush();
			buffStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		} 
		return filePathString;
	}

	public static boolean isSdCardMounted(){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)){
			return true;
		}
		return false;
	}

	public static boolean deleteFile(String filePath){
		File file = new File(filePath);
		if (file.exists()){
			return file.delete();
		}
		return false;
	}

	private static String getOrCreateFolder()
	{
		// A matching cachedDir skips the exists check. mkdir creates only the last path level, and
		// its result is not checked.
		String dir = externalStorageRoot.getAbsolutePath() + File.separator + folderName;
		if(dir.equals(cachedDir))
			return cachedDir;

		File destDir = new File(dir);
		if (!destDir.exists())
		{
			destDir.mkdir();
		}
		cachedDir = dir;
		return cachedDir;
	}

}
