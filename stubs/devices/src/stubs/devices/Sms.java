// Stand-in for the phone's SMS (Robolectric's SmsManager can't divide a text): a text is divided into the parts one
// SMS carries (160 characters, 153 a part when divided; 70 and 67 with a character outside 7-bit), each part sent is
// kept with its destination, and its sentIntent fires as sent (Activity.RESULT_OK).
package stubs.devices;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(SmsManager.class)
public class Sms {
    /** Each part sent, as {destination, text}, oldest first. */
    public static final List<String[]> SENT = new ArrayList<>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean gsm = text.chars().allMatch(c -> c < 0x80);
        int part = text.length() <= (gsm ? 160 : 70) ? text.length() : gsm ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += part) parts.add(text.substring(i, Math.min(text.length(), i + part)));
        return parts;
    }

    @Implementation
    protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent) {
        // Unlike SmsManager, this stub ignores scAddress and deliveryIntent and fires sentIntent
        // at once, so no delivery report ever comes.
        SENT.add(new String[]{destination, text});
        try {
            if (sentIntent != null) sentIntent.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
