/*
 * Opens the ZbarActivity scanner for a result and turns the reply into an IntentResult. Callers
 * start it with build(), then pass their onActivityResult arguments to parseActivityResult, which
 * matches the reply by REQUEST_CODE.
 */
package com.valrivel.qrcode.zxing;

import android.app.Activity;
import android.content.Intent;

import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;

/**
 * Opens the app's scanner (ZbarActivity) for a result and reads its "result" extra back.
 */
public class QrcodeBuilder {
    public static final int REQUEST_CODE = 0x0000c0de;

    private final Activity activity;

    public QrcodeBuilder(Activity activity) {
        this.activity = activity;
    }

    public void build() {
        activity.startActivityForResult(new Intent(activity, ZbarActivity.class), REQUEST_CODE);
    }

    /**
     * Null unless the result belongs to build()'s request.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning null instead of an empty result lets a caller tell another request apart from
        // a cancelled scan.
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new IntentResult(data.getStringExtra("result"));
        }
        // A cancelled reply, or one without data, still yields a result, with null contents.
        return new IntentResult(null);
    }
}
