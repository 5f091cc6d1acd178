/*
 * Checks Android runtime permissions and, when some are missing on Android 6.0 or later, asks the
 * user through a headless fragment attached to the activity. request builds an Observable. On
 * subscription it finds or adds the RequestFragment under a fixed tag. That fragment keeps the
 * subscriber until onRequestPermissionsResult delivers one combined boolean and completes the
 * stream.
 */
package com.valrivel.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.Subscriber;

/**
 * 运行时权限请求：request(...) 在全部权限都被授予时发出 true，否则 false。未授予的权限通过挂在
 * Activity 上的无界面 Fragment 向用户申请
 */
public class RxPermissions {

    /**
     * The tag under which the activity's single RequestFragment is found again, so repeat requests
     * reuse it.
     */
    private static final String FRAGMENT_TAG = "RxPermissions";
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        // Every call returns a new wrapper; nothing is cached between instances.
        return new RxPermissions(context);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission_(String permission) {
        return isGranted(permission);
    }

    /** 订阅须在主线程 */
    public Observable<Boolean> request(final String... permissions) {
        // All permissions are checked up front; with an empty array the loop does nothing and the
        // result is true.
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= isGranted(permission);
        }
        // Below API 23 the current check is final and no dialog is shown, so the emitted value may
        // still be false there.
        if (allGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Observable.just(allGranted);
        }
        if (!(context instanceof Activity)) {
            // Without an Activity there is no fragment manager to host the request, so the result
            // is false.
            return Observable.just(false);
        }
        final Activity activity = (Activity) context;
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                FragmentManager manager = activity.getFragmentManager();
                RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
                if (fragment == null) {
                    fragment = new RequestFragment();
                    manager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
                    // Runs the add immediately so the fragment is attached before
                    // requestPermissions is called on it.
                    manager.executePendingTransactions();
                }
                fragment.request(permissions, subscriber);
            }
        });
    }

    /** 接收 onRequestPermissionsResult 的无界面 Fragment */
    public static class RequestFragment extends Fragment {

        private static final int REQUEST_CODE = 42;
        /**
         * Holds only one subscriber; a second request made before the result arrives replaces it,
         * and the first never receives a value.
         */
        private Subscriber<? super Boolean> pending;

        void request(String[] permissions, Subscriber<? super Boolean> subscriber) {
            pending = subscriber;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || pending == null) {
                return;
            }
            // An empty result array counts as denied; otherwise every entry must be
            // PERMISSION_GRANTED.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Cleared before calling out, so a repeat callback is ignored and a new request made
            // from inside onNext starts clean.
            Subscriber<? super Boolean> subscriber = pending;
            pending = null;
            subscriber.onNext(granted);
            subscriber.onCompleted();
        }
    }
}
