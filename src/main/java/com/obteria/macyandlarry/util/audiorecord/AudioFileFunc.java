/*
 * Holds the recording constants and builds output paths under the external storage directory for
 * raw, WAV, AMR and AAC recordings. Each path getter checks that external storage is mounted and
 * returns an empty string when it is not. getFileSize reports a file's length, or -1 when the file
 * is absent.
 */
package com.obteria.macyandlarry.util.audiorecord;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

public class AudioFileFunc {
	//设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025 
	public static final int AUDIO_SAMPLE_RATE = 44100; // 44.1KHz,普遍使用的频率  
	//设置通道
	public static final int AUDIO_CHANNEL_TYPE = AudioFormat.CHANNEL_IN_STEREO; // 双声道  
	//音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。  
	public static final int AUDIO_ENCODING_PCM_BITS = AudioFormat.ENCODING_PCM_16BIT;
	//麦克风 
	public static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC; // 麦克风  
	/**
	 * Record type codes that MediaRecordFunc.setRecordType compares against; only the AMR code (0)
	 * and the AAC code (2) select a configuration there.
	 */
	public static final int AUDIO_RECORD_TYPE_ARM = 0;
	public static final int AUDIO_RECORD_TYPE_WAV = 1;
	public static final int AUDIO_RECORD_TYPE_AAC = 2;
	/**
	 * Each name comes from the millisecond clock, read once when the class initializes. Every
	 * later call to a path getter therefore returns the same file name while the class stays
	 * loaded.
	 */
	private static final String AUDIO_RAW_FILENAME = System.currentTimeMillis()+".raw";
	private static final String AUDIO_WAV_FILENAME = System.currentTimeMillis()+".wav";
	public static final String AUDIO_AMR_FILENAME  = System.currentTimeMillis()+".amr";
	public static final String AUDIO_AAC_FILENAME  = System.currentTimeMillis()+".mp3";
	/**
	 * 判断是否有外部存储设备sdcard
	 * 
	 * @return true | false
	 */
	public static boolean isSdcardExit() {
		// Only the MEDIA_MOUNTED state counts, so a read-only mount reports a different state and
		// gives false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	public static String getRawFilePath() {
		String mAudioRawPath = "";
		if (isSdcardExit()) {
			// The path is only concatenated; this method does not create the directory, so it must
			// exist before anything writes there.
			String fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unxin/audio/";
			mAudioRawPath = fileBasePath + AUDIO_RAW_FILENAME;
		}
		// Missing storage gives an empty string rather than null, so callers can test the result
		// with an emptiness check.
		return mAudioRawPath;
	}
	public static String getWavFilePath() {
		String mAudioWavPath = "";
		if (isSdcardExit()) {
			String fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unxin/audio/";
			mAudioWavPath = fileBasePath + AUDIO_WAV_FILENAME;
		}
		return mAudioWavPath;
	}

	public static String getAMRFilePath() {
		String mAudioAMRPath = "";
		if (isSdcardExit()) {
			String fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unxin/audio/";
			mAudioAMRPath = fileBasePath + AUDIO_AMR_FILENAME;
		}
		return mAudioAMRPath;
	}

	public static String getAACFilePath() {
		String mAudioAACPath = "";
		if (isSdcardExit()) {
			String fileBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unxin/audio/";
			mAudioAACPath = fileBasePath + AUDIO_AAC_FILENAME;
		}
		return mAudioAACPath;
	}

	/**
	 * Returns -1 for a missing path, which keeps it apart from an existing empty file: a missing
	 * file gives -1, a freshly created empty one gives 0.
	 */
	public static long getFileSize(String path){
		File f = new File(path);
		if (!f.exists()) {
			return -1;
		}
		return f.length();
	}

}
