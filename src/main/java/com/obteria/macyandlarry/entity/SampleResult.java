/*
 * Pairs the path of a resampled picture with its thumbnail path. isSuccess checks both files on
 * disk each time it is called.
 */
package com.obteria.macyandlarry.entity;

import java.io.File;

/**
 * A picture resampled for sending: the original and the thumbnail paths.
 */
public class SampleResult {
    public String origina;
    public String thumbnail;

    public SampleResult(String origina, String thumbnail) {
        this.origina = origina;
        this.thumbnail = thumbnail;
    }

    /** Both files were written. */
    public boolean isSuccess() {
        // The null checks come first, so new File never receives null, which would throw. Both
        // files must exist at the moment of the call.
        return origina != null && thumbnail != null && new File(origina).exists() && new File(thumbnail).exists();
    }
}
