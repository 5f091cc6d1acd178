/*
 * Wraps one MediaRecorder in a lazily created singleton that records microphone audio to AMR or
 * AAC files. Callers choose a format with setRecordType, and optionally a rate with setSampleRate,
 * before calling startRecordAndFile. That method resolves the output path, builds the recorder
 * from the shared PropertyConfig and starts it. If starting throws a runtime error, it retries
 * once without the custom rate. The isRecord flag and the mMediaRecorder reference are shared
 * state: close, reached through stopRecordAndFile, clears both, so the next start builds a fresh
 * recorder.
 */
package com.obteria.macyandlarry.util.audiorecord;

import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class MediaRecordFunc {

	private static MediaRecordFunc mInstance;


	private MediaRecorder mMediaRecorder;
	private boolean isRecord = false;// 录音的状态
	private String audioFilePath;
	/**
	 * Only retry clears this flag, and nothing in this class sets it back to true. After one
	 * failed start, the caller's rate is ignored for every later recording made by this singleton.
	 */
	private boolean isSupportSampleRate=true;
	private int audioSampleRate = 0;
	private int recodeType = AudioFileFunc.AUDIO_RECORD_TYPE_ARM;

	private PropertyConfig propertyConfig = new PropertyConfig();
	/**
	 * Holds the source, container, encoder and default rate that createMediaRecord applies; a
	 * sampleRate of 0 leaves the recorder at its own default rate.
	 */
	class PropertyConfig{
		public int audioSource;
		public int outputFormat;
		public int audioEncode;
		public int sampleRate;
	}

	private void close() {
		if (mMediaRecorder != null) {
			System.out.println("stopRecord");
			isRecord = false;
			try{
				// stop can throw when the recorder captured no valid data. release still runs in
				// finally, so the native recorder is freed and the field is nulled for the next
				// start.
				mMediaRecorder.stop();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
	}

	private void createMediaRecord(){
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(propertyConfig.audioSource);//音频输入源
		mMediaRecorder.setOutputFormat(propertyConfig.outputFormat);
		mMediaRecorder.setAudioEncoder(propertyConfig.audioEncode);
		// For example, after setSampleRate(16000) the first attempt records at 16000. After a
		// retry, or with no custom rate, the AAC config uses 44100 and the AMR config sets no
		// rate.
		if (isSupportSampleRate && audioSampleRate>0) {
			mMediaRecorder.setAudioSamplingRate(audioSampleRate);
		}else if(propertyConfig.sampleRate>0){
			mMediaRecorder.setAudioSamplingRate(propertyConfig.sampleRate);
		}
		// Any existing file at the path is deleted before the recorder is pointed at it.
		File file = new File(audioFilePath);
		if (file.exists())
			file.delete();
		mMediaRecorder.setOutputFile(audioFilePath);
	}

	private MediaRecordFunc() {
		propertyConfig.audioSource = MediaRecorder.AudioSource.MIC;
		propertyConfig.outputFormat = MediaRecorder.OutputFormat.AMR_NB;
		propertyConfig.audioEncode = MediaRecorder.AudioEncoder.AMR_NB;
		propertyConfig.sampleRate = 0;
	}

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized MediaRecordFunc getInstance() {
		if (mInstance == null)
			mInstance = new MediaRecordFunc();
		return mInstance;
	}

	/**
	 * Returns 0 when there is no recorder or when the recorder throws IllegalStateException, so a
	 * caller polling for a level reads silence instead of getting an exception.
	 */
	public int getMaxAmplitude(){
		try{
			if (mMediaRecorder != null){
				return mMediaRecorder.getMaxAmplitude();
			}else{
				return 0;
			}
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/*
	 * 录音文件大小
	 */
	public long getRecordFileSize() {
		if (TextUtils.isEmpty(audioFilePath)) {
			return 0L;
		}
		return AudioFileFunc.getFileSize(audioFilePath);
	}


	/**
	 * 判断是否正在录音
	 *
	 * @return true | false
	 */
	public boolean isRecording() {
		return isRecord;
	}

	/**
	 * Only the AMR and AAC codes change the config. The WAV code or any other value is stored in
	 * recodeType but keeps the previous PropertyConfig. The change applies to the next recorder
	 * that createMediaRecord builds.
	 */
	public void setRecordType(int recodeType) {
		this.recodeType = recodeType;
		if (propertyConfig == null) {
			propertyConfig = new PropertyConfig();
		}
		if (recodeType == AudioFileFunc.AUDIO_RECORD_TYPE_ARM) {
			propertyConfig.audioSource = MediaRecorder.AudioSource.MIC;
			propertyConfig.outputFormat = MediaRecorder.OutputFormat.AMR_NB;
			propertyConfig.audioEncode = MediaRecorder.AudioEncoder.AMR_NB;
			propertyConfig.sampleRate = 0;
		} else if (AudioFileFunc.AUDIO_RECORD_TYPE_AAC == recodeType) {
			propertyConfig.audioSource = MediaRecorder.AudioSource.MIC;
			propertyConfig.outputFormat = MediaRecorder.OutputFormat.MPEG_4;
			propertyConfig.audioEncode = MediaRecorder.AudioEncoder.AAC;
			propertyConfig.sampleRate = 44100;
		}
	}

	public void setSampleRate(int sampleRate) {
		this.audioSampleRate = sampleRate;
	}

	/**
	 * Builds a new recorder without the custom rate and tries once more. Only IOException is
	 * caught here, so a second runtime failure reaches the caller of startRecordAndFile.
	 */
	private int retry(){
		isSupportSampleRate = false;
		createMediaRecord();
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			isRecord = true;
			return 1000;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return 1003;
	}

	/*
	 * 开始录音，返回状态码：1000 成功，1001 无SD卡，1002 正在录音，1003 失败
	 */
	public int startRecordAndFile(String saveFilePath) {
		int ret = 1002;
		if (AudioFileFunc.isSdcardExit()) {
			if (isRecord) {
				ret = 1002;
			} else {
				String defaultFileName = AudioFileFunc.getAMRFilePath();
				if (recodeType == AudioFileFunc.AUDIO_RECORD_TYPE_AAC) {
					defaultFileName = AudioFileFunc.getAACFilePath();
				}
				audioFilePath = TextUtils.isEmpty(saveFilePath) ? defaultFileName
						: saveFilePath;
				// Reuses a recorder still held from an earlier call. close nulls the field, so
				// after a stop a new recorder is built with the current config and path.
				if (mMediaRecorder == null)
					createMediaRecord();
				try {
					mMediaRecorder.prepare();
					mMediaRecorder.start();
					isRecord = true;
					ret = 1000;
				} catch (IllegalStateException e) {
					close();
					ret = retry();
				} catch (RuntimeException e) {
					close();
					ret = retry();
				} catch (IOException e) {
					e.printStackTrace();
					ret = 1003;
				}
				return ret;
			}
		}
		else {
			ret = 1001;
		}
		return ret;
	}


	/*
	 * *停止录音
	 */
	public void stopRecordAndFile() {
		close();
	}

}
