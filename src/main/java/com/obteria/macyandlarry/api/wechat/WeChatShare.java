/*
 * Wraps the WeChat open SDK to log in and to share text, bitmaps, image files and web pages into a
 * chat or the timeline. One static IWXAPI, registration flag and Context are shared by the single
 * instance. getInstance must therefore run before any share method, and each call replaces the
 * Context the next share uses. Every share builds a WXMediaMessage, tags a SendMessageToWX.Req
 * with a unique transaction and picks the scene from isFriend, where true means timeline. Web page
 * shares first download a thumbnail on an IO thread and then send from the main thread.
 */
package com.obteria.macyandlarry.api.wechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.PictureUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WeChatShare {
  /*微信平台*/
  private static final int THUMB_SIZE = 150;
  /**
   * Created once from the app id resource and reused by every share, and null until getInstance
   * first runs.
   */
  private static IWXAPI api;
  /**
   * Overwritten on each getInstance call and used for install checks and Toasts.
   */
  private static Context context;
  private static WeChatShare instance = new WeChatShare();
  /**
   * Stays false while registration keeps failing, so each getInstance call retries it.
   */
  private static boolean isRegisted = false;

  /**
   * Creates the SDK handle on the first call, registers until that succeeds, then stores ctx, and
   * always returns the same instance.
   */
  public static WeChatShare getInstance(Context ctx) {
    if (api == null) {
      api = WXAPIFactory.createWXAPI(ctx, ctx.getString(R.string.weixin_appId),
          false);
    }
    if (!isRegisted) {
      isRegisted = registerApp(ctx);
    }
    context = ctx;
    return instance;
  }

  // 建立唯一请求标识
  private String buildTransaction(final String type) {
    // A null type yields only the current milliseconds, and otherwise the type is a prefix, such
    // as img followed by the milliseconds.
    return (type == null) ? String.valueOf(System.currentTimeMillis())
        : type + System.currentTimeMillis();
  }


  /**
   * 将该app注册到微信
   */
  private static boolean registerApp(Context ctx) {
    // 将该app注册到微信
    return api.registerApp(ctx.getString(R.string.weixin_appId));
  }

  /**
   * @Description: 登陆
   */
  public void shareLogin() {
    // Without WeChat a Toast is shown and no auth request is sent.
    if (!isPackageInstalled(context, "com.tencent.mm")) {
      Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
      return;
    }
    final SendAuth.Req req = new SendAuth.Req();
    // As in OAuth, the state value comes back with the login result so the response can be matched
    // to this request.
    req.scope = "snsapi_userinfo";
    req.state = "uxin_wx_login";
    api.sendReq(req);
  }

  /**
   * @param isFriend true:分享朋友圈 false:分享朋友
   * @return void
   * @Description: 分享文字
   */
  public void shareText(String text, boolean isFriend) {
    // Null or empty text is ignored silently.
    if (null == text || text.length() == 0) {
      return;
    }
    try {
      // 初始化一个WXTextObject对象
      WXTextObject textObj = new WXTextObject();
      textObj.text = text;
      // 用WXTextObject对象初始化一个WXMediaMessage对象
      WXMediaMessage msg = new WXMediaMessage();
      msg.mediaObject = textObj;
      msg.description = text;
      // 构造一个Req
      SendMessageToWX.Req req = new SendMessageToWX.Req();
      req.transaction = buildTransaction("text");
      req.message = msg;
      if (isFriend) {
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
      } else {
        req.scene = SendMessageToWX.Req.WXSceneSession;
      }
      // 调用api接口发送数据到微信
      boolean sendReqState = api.sendReq(req);
      System.out.println("sendstate:" + sendReqState);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isPackageInstalled(Context context, String packagename) {
    // The SDK check passes when WeChat is installed and supports at least the SDK's API level,
    // regardless of packagename; otherwise the installed package list is scanned for an exact name
    // match.
    if (api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SDK_INT) {
      return true;
    } else {
      PackageManager pManager = context.getPackageManager();
      List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);
      List<String> packs = new ArrayList<String>();
      if (packageInfos != null) {
        for (int i = 0; i < packageInfos.size(); i++) {
          String packName = packageInfos.get(i).packageName;
          packs.add(packName);
        }
      }
      return packs.contains(packagename);
    }
  }

  /**
   * @param isFriend true:分享朋友圈 false:分享朋友
   * @return boolean
   * @Description: 分享bitmap
   */
  @SuppressWarnings("deprecation")
  public boolean shareBitmap(Bitmap bitmap, boolean isFriend) {
    // A null bitmap returns false without sending anything.
    if (bitmap != null) {
      try {
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        // 设置缩略图
        int thumbSize = THUMB_SIZE;
        // The thumbnail starts at 150 by 150 and shrinks by 20 pixels per side until it is at most
        // 32 KiB. At 4 bytes per pixel, 150 gives 90000 bytes, 130 gives 67600, 110 gives 48400
        // and 90 gives 32400, so it stops at 90.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
        if (thumbBitmap.getByteCount() > 32 * 1024) {
          while (thumbBitmap.getByteCount() > 32 * 1024) {
            thumbSize -= 20;
            thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
          }
        }
        // The caller's bitmap is recycled here and must not be used after this call.
        bitmap.recycle();
        msg.thumbData = PictureUtil.bmpToByteArray(thumbBitmap, true); // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (isFriend) {
          req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
          req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
        // true means the request was handed to the SDK, because the result of sendReq is not
        // checked.
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }


  /**
   * @return boolean
   * @Description: 分享网页
   */
  public boolean shareWebpageWithHeader(final String title, final String desp, final String url, final String imageUrl,
                                        final boolean isFriend) {
    boolean installed = false;
    try {
      // The install check and its Toast run on the calling thread before any background work
      // starts.
      if (!isPackageInstalled(context, "com.tencent.mm")) {
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
        return false;
      }
      installed = true;
      // The thumbnail download runs on an IO thread, and a failed download emits null so the page
      // is still shared without a thumbnail.
      Observable.create((Observable.OnSubscribe<Bitmap>) subscriber -> {

        Bitmap bitmap = null;
        try {
          bitmap = PictureUtil.getHeaderBitmap(imageUrl, 100, 100);
        } catch (Exception e) {
          e.printStackTrace();
        }
        subscriber.onNext(bitmap);
        subscriber.onCompleted();
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onNext(Bitmap bitmap) {
          WXWebpageObject webPageObject = new WXWebpageObject();
          webPageObject.webpageUrl = url;
          WXMediaMessage msg = new WXMediaMessage(webPageObject);
          msg.title = title;
          // A null or empty description is sent as an empty string.
          msg.description = TextUtils.isEmpty(desp) ? "" : desp;
          if (bitmap != null) {
            try {
              // 设置缩略图
              msg.thumbData = PictureUtil.bmpToByteArray(bitmap, true);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = buildTransaction("webpage");
          req.message = msg;
          req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
          api.sendReq(req);

        }

      });
      // true is returned once the download is scheduled, before the share request is actually
      // sent.
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return installed;
  }

  /**
   * Same flow as shareWebpageWithHeader, except that the description is always empty.
   */
  public boolean shareWebpage(final String title, final String url, final String imageUrl, final boolean isFriend) {
    boolean installed = false;
    try {
      if (!isPackageInstalled(context, "com.tencent.mm")) {
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
        return false;
      }
      installed = true;
      Observable.create((Observable.OnSubscribe<Bitmap>) subscriber -> {

        Bitmap bitmap = null;
        try {
          bitmap = PictureUtil.getHeaderBitmap(imageUrl, 100, 100);
        } catch (Exception e) {
          e.printStackTrace();
        }
        subscriber.onNext(bitmap);
        subscriber.onCompleted();
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onNext(Bitmap bitmap) {
          WXWebpageObject webPageObject = new WXWebpageObject();
          webPageObject.webpageUrl = url;
          WXMediaMessage msg = new WXMediaMessage(webPageObject);
          msg.title = title;
          msg.description = "";
          if (bitmap != null) {
            try {
              // 设置缩略图
              msg.thumbData = PictureUtil.bmpToByteArray(bitmap, true);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = buildTransaction("webpage");
          req.message = msg;
          req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline
              : SendMessageToWX.Req.WXSceneSession;
          api.sendReq(req);

        }

      });
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return installed;
  }

  /**
   * @param isFriend true:分享朋友圈 false:分享朋友
   * @return boolean
   * @Description: 分享图片文件
   */
  public boolean shareImageFile(String filePath, boolean isFriend) {
    try {
      // A missing file returns false, and the image itself is passed to WeChat by path while only
      // the thumbnail is decoded into memory.
      if (new File(filePath).exists()) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(filePath);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        // 设置缩略图
        int thumbSize = THUMB_SIZE;
        // The decoded bitmap is shrunk by the same 150-pixel start, 20-pixel step and 32 KiB limit
        // as shareBitmap, and any exception while decoding, scaling or sending makes the method
        // return false.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bmp, thumbSize,
            thumbSize, true);
        if (thumbBitmap.getByteCount() > 32 * 1024) {
          while (thumbBitmap.getByteCount() > 32 * 1024) {
            thumbSize -= 20;
            thumbBitmap = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true);
          }
        }
        // Only this method's decoded copy is recycled, so the file on disk is untouched.
        bmp.recycle();
        msg.thumbData = PictureUtil.bmpToByteArray(thumbBitmap, true); // 设置缩略图
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (isFriend) {
          req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
          req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
