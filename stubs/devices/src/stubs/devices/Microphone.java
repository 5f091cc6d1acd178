// Stand-in for the device's microphone (Robolectric's MediaRecorder writes nothing): a recording writes a short
// AMR-NB file of silent frames, as long as the recording ran on the clock.
package stubs.devices;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    /** One 12.2 kbit/s frame (header 0x3C and 31 bytes) per 20 ms recorded. */
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        // Unlike MediaRecorder, which writes while recording, this stub writes the file only at
        // stop; 100 ms on the clock gives 5 frames.
        try (OutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            for (long t = startedAt + 20; t <= SystemClock.uptimeMillis(); t += 20) out.write(frame);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
