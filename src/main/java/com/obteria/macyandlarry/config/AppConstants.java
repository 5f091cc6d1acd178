/*
 * Holds shared settings: storage paths, delays, limits, retry and batch sizes, status strings and
 * timeouts. It also groups result codes, message types and a buffer size into nested classes.
 * Every field is static and is read directly, with no instance needed. Two values are computed
 * when the class initializes: the external storage root, and the local page path, which is read
 * from an app resource.
 */
package com.obteria.macyandlarry.config;

import android.os.Environment;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.valrivel.common.http.config.RequestConfig;

import java.io.File;

public class AppConstants {

    /**
     * Read once through the Android Environment API when the class initializes. APP_ROOT_DIR
     * appends "/unxin" to it, while the bare "/unxin/..." directories below are not joined to this
     * root here.
     */
    public static final String EXTERNAL_STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String APP_ROOT_DIR = EXTERNAL_STORAGE_ROOT + "/unxin";
    /**
     * Computed once at class initialization by calling getLocalPagePath. Later calls to that
     * method build a fresh value, but this field keeps the first result.
     */
    public static final String LOCAL_PAGE_PATH = getLocalPagePath();

    /**
     * Reads the app_zip_custom_path string resource through the application context on every call.
     * The result ends with a separator. For example, a resource value "x" gives
     * "/unxin/localpage/x/" where the separator is "/".
     */
    public static String getLocalPagePath() {
        return "/unxin/localpage/" + UxinApplication.getContext().getResources().getString(R.string.app_zip_custom_path) + File.separator;
    }

    public static final String IMAGE_DIR = "/unxin/images/";

    public static final String RESOURCE_DIR = "/unxin/resources/";

    public static final String WEB_AUDIO_DIR = "/unxin/webAudio/";
    /**
     * 录音存放路径
     */
    public static final String AUDIO_DIR = "/unxin/audio/";

    // 图片下载原图目录
    public static final String ORIGINAL_IMAGE_DIR = "/unxin/images/origina/";

    // 图片下载缩略图目录
    public static final String THUMBNAIL_DIR = "/unxin/images/thumbnail/";

    // 录像储存路径
    public static final String VIDEO_DIR = "/unxin/video/";

    /**
     * 长延时
     */
    public static final long LONG_DELAY_MS = 300000L;

    /**
     * 短延时
     */
    public static final long SHORT_DELAY_MS = 10000L;


    public static final String APP_TAG = "unxin";

    public static final int RETRY_LIMIT = 6;

    public static final int BATCH_SIZE_SMALL = 10;

    public static final int BATCH_SIZE_LARGE = 30;

    /**
     * 启用状态
     */
    public static final String STATUS_ENABLED = "1";

    /**
     * 停用状态
     */
    public static final String STATUS_DISABLED = "2";

    public static final int PAGE_SIZE_LARGE = 500;

    public static final int PAGE_SIZE_MEDIUM = 50;


    // 浏览图片最大数量
    public static final int MAX_COUNT = 9;

    // 浏览图片最大尺寸 20M
    public static final long MAX_FILE_SIZE_BYTES = 20 * 1024 * 1024;

    // 录音时间
    public static final long MAX_RECORD_MS = 3 * 60 * 1000;


    /**
     *连接服务器的超时时间
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;

    // http 默认超时时间
    public static final int DEFAULT_TIMEOUT_MS = RequestConfig.DEFAULT_TIME_OUT;

    /**
     * Constant names repeat their own values. The class adds no behaviour beyond grouping them.
     */
    public static final class ResultCode{

        public static final int RESULT_CODE_5 = 5;

        public static final int RESULT_CODE_6 = 6;

        public static final int RESULT_CODE_7 = 7;

        public static final int RESULT_CODE_19 = 19;

        public static final int RESULT_CODE_1008 = 1008;

        public static final int RESULT_CODE_9 = 9;

        public static final int RESULT_CODE_10 = 10;

        public static final int RESULT_CODE_11 = 11;

        public static final int RESULT_CODE_12 = 12;

        public static final int RESULT_CODE_13 = 13;

        public static final int RESULT_CODE_14 = 14;

        public static final int RESULT_CODE_15 = 15;

        public static final int RESULT_CODE_10016 = 10016;

        public static final int RESULT_CODE_17 = 17;

        public static final int RESULT_CODE_18 = 18;

        /**
         * Shares the value 19 with RESULT_CODE_19. The two cannot both be case labels in one
         * switch, and a received 19 cannot tell them apart.
         */
        public static final int RESULT_CODE_19_ALT = 19;

        public static final int RESULT_CODE_4116 = 4116;
    }

    /**
     * Six consecutive values from 8196 to 8201, one per named type.
     */
    public static final class MessageType{

        public static final int FIRST_TYPE = 8196;

        public static final int SECOND_TYPE = 8197;

        public static final int THIRD_TYPE = 8198;

        public static final int FOURTH_TYPE = 8199;

        public static final int FIFTH_TYPE = 8200;

        public static final int SIXTH_TYPE = 8201;


    }

    public static final class Limits{
        /**
         * 1 shifted left by 8 is 256.
         */
        public static final int BUFFER_SIZE = 1 << 8;
    }

    public static final class Placeholder{
    }
}
