// Stand-in for the device's audio decoder (Robolectric's MediaPlayer knows no media): a source the app sets is read
// for its length, an AMR-NB file on the device or on the server; it then plays on the clock. Other sources can't be read.
package stubs.devices;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
    /** Payload bytes after the header byte, by AMR-NB frame type. */
    private static final int[] FRAME = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        // Unlike MediaPlayer, which reads media on prepare, this stub reads the whole source here,
        // over the network for http, and throws IOException for non-AMR data.
        if (getMediaInfo(source) == null) addMediaInfo(source, new MediaInfo(length(path), 0));
        super.setDataSource(path);
    }

    /** Milliseconds: 20 a frame. */
    private static int length(String path) throws IOException {
        try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
            if (!"#!AMR\n".equals(new String(in.readNBytes(6), StandardCharsets.US_ASCII))) throw new IOException("not AMR: " + path);
            int ms = 0;
            for (int h; (h = in.read()) >= 0; ms += 20) in.readNBytes(FRAME[(h >> 3) & 0x0F]);
            return ms;
        }
    }
}
