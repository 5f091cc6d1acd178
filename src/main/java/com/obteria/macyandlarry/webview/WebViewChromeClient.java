/*
 * Extends WebChromeClient for a PBWebView page. It forwards load progress to the web view, shows
 * HTML5 full-screen views in a separate container while hiding the normal content, and answers
 * openFileChooser requests with a picture picked through PicChooseManager. isFullscreen,
 * customViewContainer and customViewCallback are set by onShowCustomView. onHideCustomView resets
 * them and is reached from onBackPressed or from video completion. The host activity must pass its
 * onActivityResult calls here so the picker can deliver results.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PicChooseManager;
import com.obteria.macyandlarry.widget.LoadCallback;
import com.valrivel.common.widget.webview.PBWebView;

import java.io.File;

public class WebViewChromeClient extends WebChromeClient implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private Activity activity;
	private View contentView;
	private FrameLayout customViewContainer;
	private CustomViewCallback customViewCallback;
	/**
	 * Non-null while a chooser request is outstanding; it is answered once and then set back to
	 * null.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ViewGroup fullscreenContainer;
	private boolean isFullscreen;
	/**
	 * Created on the first chooser request and reused afterwards.
	 */
	private PicChooseManager picChooseManager;
	private PBWebView webView;
	/**
	 * 照片选择回调监听
	 */
	private LoadCallback picChooseListener = new LoadCallback() {
		@Override
		public void onFinish() {
			// Answering with null tells the page that no file was chosen.
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}

		}

		@Override
		public void onError(String filePath) {

			LogUtil.i(FileUtil.getFileName(filePath));
			// A non-empty path is turned into a Uri and delivered; an empty path leaves the
			// request pending.
			if (uploadMessage != null && TextUtils.isEmpty(filePath) == false) {
				Uri uri = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(filePath));
				} else {
					uri = Uri.fromFile(new File(filePath));

				}
				uploadMessage.onReceiveValue(uri);
				// Clearing it lets the next openFileChooser call be accepted.
				uploadMessage = null;
			}
		}
	};

	public WebViewChromeClient(Activity activity, View contentView, ViewGroup fullscreenContainer, PBWebView webView) {
		this.activity = activity;
		this.contentView = contentView;
		this.fullscreenContainer = fullscreenContainer;
		this.webView = webView;
		this.isFullscreen = false;
	}

	/**
	 * Sets or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, so show and hide stay
	 * symmetric.
	 */
	private void setWindowFullscreen(boolean full) {
		if (full) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(lp);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		} else {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(lp);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * 打开照片选择对话框。
	 */
	protected final void openPicChooser() {

		// When storage is not mounted nothing is shown, and any pending uploadMessage is answered
		// with null and cleared.
		if (!checkStorageMounted()) {
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}
			return;
		}
		if (picChooseManager == null) {
			picChooseManager = new PicChooseManager(activity, picChooseListener);
		}
		picChooseManager.showSelectDialog();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (picChooseManager != null) {
			picChooseManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * sdcard是否可用
	 */
	public final boolean checkStorageMounted() {
		// 检查sdcard是否可用
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Also returns false, which makes openPicChooser answer the pending request with null.
			Toast.makeText(activity, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	public boolean onBackPressed() {
		// Returns true when the press was used to leave full screen, so the caller should not
		// handle it further.
		if (isFullscreen) {
			onHideCustomView();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion next, which leaves full screen.
		return false;
	}

	@Override
	public void onHideCustomView() {
		// A second call, such as completion after a back press, returns at once.
		if (isFullscreen == false) {
			return;
		}

		// Hide the full-screen view and reattach the original contents.
		fullscreenContainer.setVisibility(View.GONE);
		// The view is detached before the callback runs, so the WebView can take it back.
		fullscreenContainer.removeView(customViewContainer);
		contentView.setVisibility(View.VISIBLE);

		// Notify the custom view callback that the custom view has been hidden.
		if (customViewCallback != null) {
			customViewCallback.onCustomViewHidden();
		}

		// Reset all of the state.
		isFullscreen = false;
		customViewContainer = null;
		customViewCallback = null;
		setWindowFullscreen(false);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		webView.onProgressChanged(newProgress);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Other view types are ignored: nothing goes full screen and the callback is kept by no
		// field.
		if (view instanceof FrameLayout == false) {
			return;
		}

		FrameLayout frameLayout = (FrameLayout) view;
		// Read before the frame is moved into the full-screen container.
		View focusedChild = frameLayout.getFocusedChild();

		// Save the state of the container recording the full-screen view.
		this.isFullscreen = true;
		this.customViewContainer = frameLayout;
		this.customViewCallback = callback;

		// Hide the content view.
		contentView.setVisibility(View.GONE);

		// Finally show the full-screen view.
		fullscreenContainer.addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		fullscreenContainer.setVisibility(View.VISIBLE);

		// A native VideoView reports completion and errors straight to this class.
		if (focusedChild instanceof VideoView) {
			// Handle HTML5 video ONLY:

			VideoView videoView = (VideoView) focusedChild;
			// Listen for the player becoming prepared
			videoView.setOnPreparedListener(this);
			// Handle when the end of the video content is reached
			videoView.setOnCompletionListener(this);
			// Listen for errors that occur
			videoView.setOnErrorListener(this);
		} else if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
			// Run javascript code that detects the video end and notifies the
			// Javascript interface
			String js = "javascript:";
			// The script finds the first video element and, when it ends, calls notifyVideoEnd on
			// the JavaScript interface _VideoEnabledWebView. The listener removes itself, so it
			// fires once.
			js += "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
			js += "if (_ytrp_html5_video !== undefined) {";
			js += "function _ytrp_html5_video_ended() {";
			js += "_ytrp_html5_video.removeEventListener('ended', _ytrp_html5_video_ended);";
			js += "_VideoEnabledWebView.notifyVideoEnd();";  // Must match the Javascript interface name and method
			js += "}";
			js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
			js += "}";
			// A "javascript:" URL runs the script in the current page rather than navigating.
			webView.loadUrl(js);
		}
		setWindowFullscreen(true);
	}

	public void openFileChooser(ValueCallback<Uri> valueCallback) {

		openFileChooser(valueCallback, "");
	}

	public void openFileChooser(ValueCallback<Uri> valueCallback, String arg) {
		// While a request is pending, a new one is dropped and its callback is never answered
		// here.
		if (uploadMessage != null) {
			return;
		}
		uploadMessage = valueCallback;
		openPicChooser();
	}

	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {

		openFileChooser(valueCallback, acceptType);
	}
}
