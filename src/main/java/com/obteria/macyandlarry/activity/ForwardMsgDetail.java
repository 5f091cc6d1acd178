/*
 * Shows one forwarded message, taken from the intent extra "forward_msg", as the single row of a
 * list whose pull-to-refresh is disabled. Tapping an image attachment opens a full-size image
 * screen, and tapping a voice attachment plays its audio. startVoice hands each request to a new
 * thread running playAudio. playAudio stops the previous player under playerLock, prepares the new
 * one outside the lock, and installs it only if no newer request or onStop has bumped
 * playGeneration in the meantime. Every view update is posted to the UI thread, because playback
 * runs on worker threads.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.HomeWorkAdapter;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;

public class ForwardMsgDetail extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

 private TextView titleView;
 private PullToRefreshListView refreshListView;
 private ListView listView;
 private HomeWorkAdapter adapter;
 private Group<Message> messages = new Group<Message>();
 public Group<Message> forwardList = new Group<Message>();
 private Message forwardMessage;
 private MediaPlayer mediaPlayer;
 private ImageButton playingButton;
 // Guards mediaPlayer, playingButton and playGeneration across the playback threads.
 private final Object playerLock = new Object();
 /**
  * Raised by each new play request and by stopPlayback. A preparation whose captured value no
  * longer matches is stale and discards its player.
  */
 private int playGeneration;

 private AttachClickListener attachListener = new AttachClickListener() {
  @Override
  public void onVoiceClick(final View view) {
   // The tag stored under the view's own id holds the attachment description.
   AttachDescription des = (AttachDescription) view.getTag(view.getId());
   Message msgVoice = new Message();
   msgVoice.audio_path = des.source_url;
   startVoice(msgVoice, (ImageButton) view);
  }


  @Override
  public void onLinkClick(View view) {
  }


  @Override
  public void onFileClick(View view) {
  }


  @Override
  public void onVideoClick(View view) {
  }


  @Override
  public void onImageClick(View view) {
   // 点击查看图片按钮
   AttachDescription des = (AttachDescription) view.getTag(view.getId());
   Message imgMsg = new Message();
   imgMsg.source_image_url = des.getSourseImgUrl();
   startActivity(new Intent(getContext(), BigImageActivity.class).putExtra("msg", imgMsg));
  }
 };

 /**
  * Posted to the UI thread because it is called from the playback thread. The drawable is cast to
  * AnimationDrawable, so the resource set here must be a frame animation.
  */
 private void showPlaying(final ImageButton img_voice) {
  runOnUiThread(new Runnable() {
   @Override
   public void run() {
    img_voice.setImageResource(R.drawable.voice_play_notice);
    AnimationDrawable frameAnim = (AnimationDrawable) img_voice.getDrawable();
    frameAnim.start();
   }
  });
 }

 private void playAudio(final ImageButton img_voice, String url) {
  final int generation;
  synchronized (playerLock) {
   // Captures this request's generation and resets the button of whatever was playing before it is
   // replaced.
   generation = ++playGeneration;
   resetPlayButton(playingButton);

   if (mediaPlayer != null) {
    try {
     mediaPlayer.stop();
    } catch (IllegalStateException e) {
     e.printStackTrace();
    }
    mediaPlayer.release();
    mediaPlayer = null;
   }
  }
  // Preparation happens outside the lock, so a slow blocking prepare() on a network URL does not
  // hold up stopPlayback on the UI thread. A failed prepare is only printed, and the start() below
  // is then caught too.
  MediaPlayer player = new MediaPlayer();
  {
   LogUtil.i("url:" + url);
   try {
    player.setDataSource(url);
    player.prepare();
   } catch (Exception e) {
    e.printStackTrace();
   }
  }

  player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
   @Override
   public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    resetPlayButton(img_voice);
    return true;
   }
  });

  player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
   @Override
   public void onCompletion(MediaPlayer mp) {
    resetPlayButton(img_voice);
   }
  });

  synchronized (playerLock) {
   // A newer request or onStop since this one began supersedes it.
   if (generation != playGeneration) {
    player.release();
    return;
   }
   mediaPlayer = player;
   try {
    mediaPlayer.start();
    mediaPlayer.setLooping(false);
   } catch (Exception e) {
    e.printStackTrace();
   }
   playingButton = img_voice;
   showPlaying(img_voice);
  }
 }


 /**
  * 播放语音
  */
 private void startVoice(final Message msg, final ImageButton img_voice) {
  try {
   resetPlayButton(img_voice);
   String audioPath = msg.audio_path;
   // Paths starting with "/cache" are relative to the download base URL; for "/cache/a.amr" the
   // URL is that base followed by "/cache/a.amr". Any other path is used as given. A null path
   // throws here and is handled by the outer catch.
   final String url = audioPath.startsWith("/cache") ? Init.getInstance().getDownLoadBaseUrl() + audioPath : audioPath;
   new Thread() {
    @Override
    public void run() {
     try {
      playAudio(img_voice, url);
     } catch (Exception e) {
      e.printStackTrace();
      resetPlayButton(img_voice);
     }
    }
   }.start();
  } catch (final Exception e) {
   e.printStackTrace();
   resetPlayButton(img_voice);
  }
 }


 private void addMessageToList() {
  adapter.add(forwardMessage);
 }

 private void resetPlayButton(final ImageButton img_voice) {
  runOnUiThread(new Runnable() {
   @Override
   public void run() {
    if (img_voice != null) {
     img_voice.clearAnimation();
     img_voice.setImageResource(R.drawable.voice_play_03);
    }
   }
  });
 }


 private void initViews() {
  ImageButton back = (ImageButton) this.findViewById(R.id.image_btn_left);
  if (back != null) {
   back.setVisibility(View.VISIBLE);
   back.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
     ForwardMsgDetail.this.finish();
    }
   });
  }
  titleView = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
  titleView.setText(R.string.forward_detail);
  refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
  setupList();
 }

 private void setupList() {
  // Pull-to-refresh is disabled, so onRefresh is not triggered by pulling the list.
  refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
  refreshListView.setOnRefreshListener(this);
  listView = refreshListView.getRefreshableView();
  adapter = new HomeWorkAdapter(getContext(), messages, attachListener);
  listView.setAdapter(adapter);
 }

 private void loadForwardMessage() {
  if (getIntent().getExtras() != null) {
   forwardMessage = (Message) getIntent().getExtras().getSerializable("forward_msg");
  }

 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.act_xitongtuijian);
  initViews();
  loadForwardMessage();
  // Must follow initViews, because the adapter is created in setupList.
  addMessageToList();
 }

 @Override
 public void onRefresh(PullToRefreshBase<ListView> refreshView) {
 }

 @Override
 protected void onStop() {
  super.onStop();
  stopPlayback();
 }

 private void stopPlayback() {
  synchronized (playerLock) {
   // The counter is bumped even when no player exists, so a thread still preparing will release
   // its player instead of starting it after the screen stops.
   playGeneration++;
   if (mediaPlayer != null) {
    if (mediaPlayer.isPlaying()) {
     mediaPlayer.stop();
    }
    mediaPlayer.release();
    mediaPlayer = null;
    LogUtil.i("stop play...");
   }
  }
 }

}
