/*
 * Reads an audio source's length through a throwaway MediaPlayer and formats milliseconds as
 * rounded seconds.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaUtil {

    /**
     * Length of an audio file or URL in ms, 0 when it cannot be read.
     */
    public static int getVoiceDuration(Context context, String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare() is synchronous, so for a URL it blocks the calling thread until the source
            // is ready.
            player.prepare();
            // getDuration can report -1 when the length is unknown; Math.max turns that into 0.
            return Math.max(0, player.getDuration());
        } catch (Exception e) {
            return 0;
        } finally {
            // The player is released on every path, including failure.
            player.release();
        }
    }

    /**
     * Length in whole seconds as text, e.g. "12".
     */
    public static String getVoiceLength(Context context, String path) {
        return calculateDuration(getVoiceDuration(context, path));
    }

    /**
     * ms to whole seconds as text, rounded: 1499 gives "1", 1500 gives "2".
     */
    public static String calculateDuration(long durationMs) {
        return String.valueOf((durationMs + 500) / 1000);
    }
}
