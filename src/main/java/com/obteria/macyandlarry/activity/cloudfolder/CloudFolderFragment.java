/*
 * Lists local resource files in a pull-to-refresh list, lets the user select them, and uploads or
 * deletes the selection. CloudFilePresenter loads and deletes files and reports back through the
 * CloudFileView methods. UPNPManagerUtil handles connecting and uploading, and its results arrive
 * as PCEventEntity events on the main thread while the fragment is resumed. An upload sends one
 * unsent selected file at a time, and a progress event of 100 triggers the next file through the
 * handler. A single timer field is shared by the 15-second device search and the 15-second
 * per-file upload timeout, so it refers to whichever was scheduled last.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.FileListAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.cloudfolder.local.CloudFileModel;
import com.obteria.macyandlarry.business.cloudfolder.local.CloudFilePresenter;
import com.obteria.macyandlarry.business.cloudfolder.local.CloudFileView;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.DeviceEntity;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.entity.FileListWapper;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.UPNPManagerUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.obteria.macyandlarry.widget.UploadProgressDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 云文件Fragment类
 */
public class CloudFolderFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, CloudFileView {

    private TextView tipView;
    private PullToRefreshListView listView;
    private ListView refreshableList;
    private TextView selectAllView;

    private FileListAdapter adapter;
    private FileListWapper<FileInfo> fileList = new FileListWapper<FileInfo>();
    private CloudFilePresenter presenter;
    private BaseFragmentActivity activity;
    private Timer timer;
    private WifiHostBiz wifiHostBiz;
    private UploadProgressDialog uploadDialog;
    private FileInfo uploadingFile;
    /**
     * Set when the user cancels an upload so that later progress events are ignored; startUpload
     * clears it again.
     */
    private boolean uploadCancelled = false;
    /**
     * Records that the user pressed upload while not connected, so a successful connection event
     * starts the upload afterwards.
     */
    private boolean uploadPending = false;
    /**
     * Message 0 is an upload timeout, 1 moves on to the next file after one finishes, and 2 means
     * the device search timed out and offers a retry that calls connectToServer again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showMessage("上传超时，请检查网络！");
                    uploadDialog.dismiss();
                    break;
                case 1:
                    onUploadFinished();
                    break;
                case 2:
                    activity.dismissProgressDialog2();
                    activity.showAlertDialog("警告", "无法连接教学机，请检查教学机是否开启!是否重试？", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connectToServer();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps the error type through UPNPManagerUtil.getErrorByType to a string resource, logs it and
     * shows it as a toast.
     */
    private synchronized void showServerError(int type) {
        String msg = getResources().getString(UPNPManagerUtil.getErrorByType(type));
        LogUtil.e("server disconnect reason: " + msg);
        showToast(msg);
    }

    private void showMessage(String msg) {
        activity.showToast(msg);
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void initFileList() {
        // Pull gestures are disabled, so the list is refilled through reloadFiles from onResume
        // and from event 7.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        adapter = new FileListAdapter(activity, fileList.items);
        listView.setAdapter(adapter);
        // Clicks are attached to the inner ListView and the position is shifted down by one, so a
        // click at position 1 reads adapter item 0. Each click toggles that item's check mark and
        // adds it to or removes it from the selection.
        refreshableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo file = (FileInfo) adapter.getItem(position - 1);
                boolean selected = !file.isChecked();
                file.setChecked(selected);
                fileList.selectOne(selected, file);
                notifyAdapter();
            }
        });
    }

    /**
     * Requires at least one selected file. The upload folder is the parent directory of the first
     * selected file, so /a/res/x.mp4 gives /a/res, and uploadNextFile then passes only each file's
     * name.
     */
    private void startUpload() {
        if (fileList.selectItems.isEmpty()) {
            showNoSelection();
            return;
        }

        File file = new File(fileList.selectItems.get(0).getFilePath());
        UPNPManagerUtil.getIntance().setUploadPath(file.getParent());
        uploadDialog.setFileList(fileList.selectItems);
        uploadDialog.show();
        // Cancelling stops the timeout before dismissing so no timeout message fires later. It
        // also marks the upload cancelled so that progress events still in flight are dropped.
        uploadDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCancelled = true;
                cancelUploadTimeout();
                uploadDialog.dismiss();
                UPNPManagerUtil.getIntance().cancelUploadFile(0);
                showMessage("取消上传");
            }
        });
        // The dialog advances to the first file before the first upload begins; onUploadFinished
        // advances it for each later file.
        uploadDialog.nextFile();
        // Cleared before uploadNextFile so the first progress events of this batch are not
        // ignored.
        uploadCancelled = false;
        uploadNextFile();
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the wrapper before the presenter refills it; the outcome comes back through
     * onLoadComplete.
     */
    private void reloadFiles() {
        fileList.clear();
        presenter.loadFiles(getResourceDir(), fileList);
    }

    /**
     * Creates the resources directory under external storage when it does not exist yet, then
     * returns the path with its trailing slash.
     */
    private String getResourceDir() {
        String path = AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/resources/";
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        return path;
    }

    /**
     * Flips the all-selected state, copies it onto every item's check mark and switches the label
     * between the select and cancel texts.
     */
    private void toggleSelectAll() {
        fileList.selectAll(!fileList.isAllSelected);
        selectAllView.setSelected(fileList.isAllSelected);
        for (FileInfo file : fileList.items) {
            file.setChecked(fileList.isAllSelected);
        }
        selectAllView.setText(fileList.isAllSelected ? R.string.cf_all_cancel2 : R.string.cf_all_select);
        notifyAdapter();
    }

    private void confirmDelete() {
        activity.showAlertDialog("删除提示", "确定删除这些文件吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is handed to the presenter with both the selection and the full list of
                // items.
                presenter.deleteFiles(fileList.selectItems, fileList.items);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null);
    }

    private void showNoSelection() {
        showMessage("您还未选中任何资源!");
    }

    /**
     * Starts the first selected file whose upload flag is not yet set and arms its timeout.
     * Returns false when every selected file is already marked, which ends the batch. For example,
     * with three selected files and two already marked, the third is sent and true is returned.
     */
    private boolean uploadNextFile() {
        boolean uploading = false;
        for (FileInfo file : fileList.selectItems) {
            if (file.isUpload())
                continue;

            uploadingFile = file;
            UPNPManagerUtil.getIntance().uploadFile(0, uploadingFile.getFileName());
            uploading = true;
            startUploadTimeout();
            break;
        }

        return uploading;
    }

    /**
     * Reached through handler message 1 after a file reaches 100 percent. When no file is left,
     * the upload flags are reset to false so the same files can be uploaded again in a later
     * batch.
     */
    private void onUploadFinished() {
        if (uploadNextFile()) {
            uploadDialog.nextFile();
        } else {
            for (FileInfo file : fileList.selectItems) {
                file.setUpload(false);
            }
            uploadDialog.dismiss();
            showMessage("上传完成！");
        }
    }

    /**
     * Restarts the 15-second timeout. Each progress event below 100 calls this again, so the
     * timeout fires only after 15 seconds without progress. The timer thread posts message 0
     * instead of touching views itself.
     */
    private void startUploadTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 15000);
    }

    private void cancelUploadTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns true when a connection attempt was started because none existed, not whether it
     * succeeded; the outcome arrives later as event 5. If initConnect returns false, a
     * non-cancellable search dialog is shown, and after 15 seconds the search is stopped and
     * message 2 offers a retry.
     */
    private boolean connectToServer() {
        boolean connecting = false;
        if (!UPNPManagerUtil.getIntance().isConnected()) {
            connecting = true;
            boolean connected = UPNPManagerUtil.getIntance().initConnect(activity);
            activity.dismissAlertDialog();
            if (!connected) {
                activity.showProgressDialog6("提示", "正在查找设备...", null).setCancelable(false);

                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UPNPManagerUtil.getIntance().stop();
                        handler.sendEmptyMessage(2);
                    }
                }, 15000);
            }
        }

        return connecting;
    }

    @Override
    public void showLoading() {
        activity.showProgressDialog3(R.string.waiting);
    }

    @Override
    public void showError(VolleyError error) {
        String msg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
        showMessage(msg);
    }

    @Override
    public void onLoadComplete(boolean empty) {
        listView.onRefreshComplete();
        tipView.setVisibility(fileList != null && fileList.items.size() > 0 ? View.GONE : View.VISIBLE);
        notifyAdapter();
    }

    @Override
    public void hideLoading() {
        activity.dismissProgressDialog2();
    }

    @Override
    public void refreshView() {
        notifyAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter is created here, after onCreateView and before onResume first calls
        // reloadFiles.
        activity = (CloudFolderActivity) getActivity();
        presenter = new CloudFilePresenter(new CloudFileModel(), this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload:
                // Uploading requires either a Wi-Fi connection or an enabled hotspot.
                if (!NetState.getInstance().isWifiConnected(activity) && !wifiHostBiz.isWifiApEnabled()) {
                    showToast("请检查WIFI是否打开！");
                    return;
                }

                if (UPNPManagerUtil.getIntance().isConnected())
                    startUpload();
                else {
                    // Without a connection the upload is deferred; uploadPending makes a
                    // successful event 5 call startUpload.
                    uploadPending = true;
                    connectToServer();
                }
                break;
            case R.id.tv_delete:
                if (fileList.selectItems.isEmpty()) {
                    showNoSelection();
                } else {
                    confirmDelete();
                }
                break;
            case R.id.tv_all_select:
                toggleSelectAll();
                break;
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_localfolder_layout, container, false);

        tipView = (TextView) view.findViewById(R.id.tip);
        listView = (PullToRefreshListView) view.findViewById(R.id.msg_list);
        refreshableList = listView.getRefreshableView();
        activity = (BaseFragmentActivity) getActivity();
        view.findViewById(R.id.tv_upload).setOnClickListener(this);
        view.findViewById(R.id.tv_delete).setOnClickListener(this);
        selectAllView = (TextView) view.findViewById(R.id.tv_all_select);
        selectAllView.setOnClickListener(this);
        wifiHostBiz = new WifiHostBiz(activity);
        uploadDialog = new UploadProgressDialog(activity);
        uploadDialog.setCanceledOnTouchOutside(false);

        initFileList();

        return view;
    }

    /**
     * Type 2 carries a DeviceEntity and selects a server, 3 carries a uuid, 5 carries a connection
     * result code, 6 carries progress text, 7 reloads the list, and 8 shows error type 1.
     */
    public void onEventMainThread(PCEventEntity event) {
        if (event == null) return;

        switch (event.getType()) {
            case 2:
                hideLoading();
                activity.dismissAlertDialog();
                // Cancels the search timer so message 2 is not sent once a device has appeared; if
                // already connected, nothing more happens.
                if (timer != null)
                    timer.cancel();
                if (UPNPManagerUtil.getIntance().isConnected()) return;
                DeviceEntity deviceEntity = (DeviceEntity) event.getData();
                LogUtil.i("found server: " + deviceEntity.uuid);
                UPNPManagerUtil.getIntance().selectServer(activity, null);
                break;
            case 3:
                String uuid = (String) event.getData();
                // Only a disconnect of the currently connected uuid is acted on. If other devices
                // remain, the user picks from the list; otherwise error type 1 is shown.
                if (!uuid.equals(UPNPManagerUtil.getIntance().getConnectedUUID()))
                    break;

                UPNPManagerUtil.getIntance().setConnected(false);

                List<DeviceEntity> deviceList = UPNPManagerUtil.getIntance().getDevicetList();
                if (deviceList != null && deviceList.size() != 0) {
                    UPNPManagerUtil.getIntance().showServerList(activity, deviceList);
                } else {
                    showServerError(1);
                }
                break;
            case 8:
                showServerError(1);
                break;
            case 7:
                reloadFiles();
                break;
            case 6:
                // Progress text has the form "slot:percent", so "0:42" gives 42. A value of -1
                // aborts the upload. A value of 100 marks the current file done and posts message
                // 1 after 150 ms to start the next file. Any other value restarts the 15-second
                // timeout.
                String data = (String) event.getData();
                if (data == null || data.isEmpty()) return;

                if (uploadCancelled) return;

                String[] strs = data.split(":");
                int slot = Integer.valueOf(strs[0].toString());
                int progress = Integer.valueOf(strs[1].toString());
                if (uploadDialog != null)
                    uploadDialog.setProgress(progress);
                if (progress == -1) {
                    cancelUploadTimeout();
                    uploadDialog.dismiss();
                    showMessage("网络故障，请稍后重试！");
                } else if (progress == 100) {
                    cancelUploadTimeout();
                    uploadingFile.setUpload(true);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 150);
                } else
                    startUploadTimeout();

                break;
            case 5:
                // Code 0 means the connection succeeded, and an upload deferred by the upload
                // button resumes here.
                if (event.getCode() == 0) {
                    showToast("连接成功！");
                    UPNPManagerUtil.getIntance().setConnected(true);

                    if (uploadPending) {
                        uploadPending = false;
                        startUpload();
                    }
                } else {
                    UPNPManagerUtil.getIntance().setConnected(false);
                    showToast(event.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLoading();
        // Pairs with the registration in onResume, so events posted while paused do not reach this
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Stops a pending timer and drops any queued message 2, so no retry alert is raised after
        // destruction.
        cancelUploadTimeout();
        handler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        reloadFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, before events are received again.
        reloadFiles();
        EventBus.getDefault().register(this);

    }
}
