/*
 * Carries the text a scan returned, or null contents when the scan gave no result;
 * QrcodeBuilder.parseActivityResult builds it.
 */
package com.valrivel.qrcode.zxing;

/**
 * Text read by the scanner; null contents when the scan was cancelled.
 */
public final class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
