// Stand-in for the app's modified Vitamio player's mp3/mp4 screen (not served): the same extras and result as
// VideoPlayerActivity, so it is that screen.
package io.vov.vitamio.activity;

public class UVideoPlayerActivity extends VideoPlayerActivity {
}
