/*
 * Fragment for browsing cloud course material and copying the chosen files to local storage. A
 * version picked from a popup loads that version's directories into the list. Tapping a directory
 * turns the same list into that directory's files, which the user checks one by one or all at
 * once. Sync works through the checked files one at a time: uploadNext asks the presenter for the
 * current file, startDownload or startUpload pass its URL to downloadFile, and a successful
 * download sends handler message 1 so continueSync can start the next one. listType records which
 * adapter is showing and so how a row tap is read, while fileList holds the rows and the selection
 * that sync reads.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.CourseDirectoryAdapter;
import com.obteria.macyandlarry.adapter.FileListAdapter;
import com.obteria.macyandlarry.adapter.VersionAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.cloudfolder.online.CloudFileView;
import com.obteria.macyandlarry.business.cloudfolder.online.CloudFileModel;
import com.obteria.macyandlarry.business.cloudfolder.online.CloudFilePresenter;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.entity.CourseVersionEntity;
import com.obteria.macyandlarry.entity.CourseVersionResult;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.entity.FileListWapper;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.util.DownloadUtils;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.widget.CommonPopupWindow;
import com.obteria.macyandlarry.widget.UploadProgressDialog;

import java.io.File;
import java.util.List;

import de.greenrobot.event.EventBus;

public class OnlineFolderFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, CloudFileView {

	private Activity activity;
	private TextView versionText;
	private TextView switchText;
	private PullToRefreshListView pullRefreshList;
	private ListView listView;
	private CommonPopupWindow versionDialog;
	private VersionAdapter versionAdapter;
	private CourseDirectoryAdapter directoryAdapter;

	private RelativeLayout switchLayout;
	private CloudFilePresenter presenter;
	/**
	 * resourceAdapter is built on fileList.items itself, so the list is cleared in place rather
	 * than replaced, keeping the adapter bound to it.
	 */
	private FileListWapper<FileInfo> fileList = new FileListWapper<FileInfo>();
	private FileListAdapter resourceAdapter;
	private LinearLayout bottomLayout;
	private UploadProgressDialog progressDialog;

	private TextView selectAllText;
	private DownloadUtils downloader = DownloadUtils.getInstance();
	private FileInfo currentFile;

	/**
	 * Message 0 closes the progress dialog if it is open, as showError needs; message 1 moves sync
	 * on to the next file.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 0:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case 1:
					continueSync();
					break;
				default:
					break;
			}

			super.handleMessage(msg);
		}

	};

	private CourseVersionResult versionResult;

	/**
	 * Starts in DIRECTORY mode; a directory tap switches it to RESOURCE and showCurrentVersion
	 * sets it back.
	 */
	private LISTTYPE listType = LISTTYPE.DIRECTORY;

	private void initViews() {
		pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		pullRefreshList.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// PullToRefreshListView puts a header row ahead of the adapter rows in its inner
				// list, so tapped position 1 is adapter item 0.
				if (listType == LISTTYPE.DIRECTORY) {
					CourseDirectoryEntity item = (CourseDirectoryEntity) directoryAdapter
							.getItem(position - 1);
					// Emptying the shared list first keeps the rows of the previous directory from
					// showing while the new ones load.
					fileList.items.clear();
					pullRefreshList.setAdapter(resourceAdapter);
					presenter.loadResources(item.code, fileList);
					bottomLayout.setVisibility(View.VISIBLE);
					listType = LISTTYPE.RESOURCE;
				} else if (listType == LISTTYPE.RESOURCE) {
					FileInfo fileInfo = (FileInfo) resourceAdapter.getItem(position - 1);
					// Flips the row's check and passes it to selectOne, which keeps the
					// selectItems list that sync later walks.
					boolean checked = !fileInfo.isChecked();
					fileInfo.setChecked(checked);
					fileList.selectOne(checked, fileInfo);
					notifyResourceChanged();
				}
			}

		});

		versionAdapter = new VersionAdapter(activity);
		directoryAdapter = new CourseDirectoryAdapter(activity);
		resourceAdapter = new FileListAdapter(activity, fileList.items);
	}

	/**
	 * Saves into the resource folder under the GBK-decoded file name from the URL; onStart stores
	 * the total size in the dialog so that onProcess can turn bytes received into a percentage.
	 */
	private void downloadFile(final String url) {

		String dirPath = FileUtil.getResourcePath();
		String fileName = FileUtil.getFileNameByUrl(url);
		fileName = FileUtil.gbkStrDecode(fileName);
		downloader.download(activity, url, dirPath, fileName, new DownloadUtils.CallBack() {

			@Override
			public void onStart(int fileSize) {

				if (progressDialog != null) {
					progressDialog.startOffset = fileSize;
					progressDialog.setProgress(0);
				}

			}

			@Override
			public void onSuccess(File file) {

				LogUtil.i("onSuccess url: " + url);
				// Marking the file done is what makes uploadNext skip it and pick the next
				// selected file.
				currentFile.setUpload(true);
				progressDialog.setProgress(100);
				// The dialog stays at 100 for 150 ms, then message 1 runs continueSync on the
				// handler.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						handler.sendEmptyMessage(1);
					}
				}, 150);

			}

			@Override
			public void onProcess(int downLoadSize) {
				if (progressDialog != null) {
					progressDialog.endOffset = downLoadSize;
					// startOffset holds the total size and endOffset the received size, both in
					// bytes; the 100L makes the product a long, e.g. 512 * 100 / 2048 gives 25.
					int progrees = (int) (progressDialog.endOffset * 100L / progressDialog.startOffset);
					progressDialog.setProgress(progrees);
				}
			}

			@Override
			public void onFailure(String reason) {
				LogUtil.e("reason: " + reason);
				progressDialog.dismiss();
				showMessage(reason);
				// Deletes the partly written file at the URL's local path; no message 1 is sent,
				// so sync stops here.
				if (url != null && !url.isEmpty()) {
					FileUtil.deleteFile(FileUtil.getFilePathByUrl(url));
				}
			}
		});

	}

	private void notifyResourceChanged() {
		resourceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views exist before the presenter is created; the cast
		// needs the host to be a CloudFolderActivity.
		activity = (CloudFolderActivity) getActivity();
		presenter = new CloudFilePresenter(new CloudFileModel(), this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ll_switch:
				presenter.loadVersions();
				break;
			case R.id.tv_sync:
				// Sync with nothing checked only shows a hint and never opens the dialog.
				if (fileList.selectItems.isEmpty()) {
					showNoSelection();
				} else {
					progressDialog.setFileList(fileList.selectItems);
					progressDialog.show();
					progressDialog.setOnCancelClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Cancel stops the transfer, but files already marked done keep that
							// flag, so the next sync skips them.
							downloader.cancle();
							progressDialog.dismiss();
						}
					});
					// 判断下载是否完成
					if (uploadNext()) {
						// True means a request for a file is under way; false means every checked
						// file is already marked done, so sync ends at once.
						progressDialog.nextFile();
					} else {
						progressDialog.dismiss();
						showMessage("同步完成！");
					}
				}
				break;
			case R.id.tv_all_select:
				toggleSelectAll();
				break;
			default:
				break;
		}
	}

	private void showNoSelection() {
		showMessage("您还未选中任何资源!");
	}

	private void toggleSelectAll() {
		// Selects all when not all are selected, otherwise clears them, then copies the new flag
		// onto every row and the button label.
		fileList.selectAll(!fileList.isAllSelected);
		selectAllText.setSelected(fileList.isAllSelected);

		for (FileInfo fileInfo : fileList.items) {
			fileInfo.setChecked(fileList.isAllSelected);
		}

		if (fileList.isAllSelected) {
			selectAllText.setText(R.string.cf_all_cancel);
		} else {
			selectAllText.setText(R.string.cf_all_select);
		}

		notifyResourceChanged();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.fragment_onlinefolder_layout, container, false);
		bottomLayout = (LinearLayout) mRootView.findViewById(R.id.ll_bottom);

		versionText = (TextView) mRootView.findViewById(R.id.tv_version);
		switchText = (TextView) mRootView.findViewById(R.id.tv_switch);
		switchLayout = (RelativeLayout) mRootView.findViewById(R.id.ll_switch);
		switchLayout.setOnClickListener(this);
		pullRefreshList = (PullToRefreshListView) mRootView.findViewById(R.id.msg_list);
		listView = pullRefreshList.getRefreshableView();
		activity = getActivity();
		mRootView.findViewById(R.id.tv_sync).setOnClickListener(this);

		selectAllText = (TextView) mRootView.findViewById(R.id.tv_all_select);
		selectAllText.setOnClickListener(this);
		initViews();
		progressDialog = new UploadProgressDialog(activity);
		progressDialog.setCancelLabel(getResources().getString(R.string.cf_download_cancel));
		return mRootView;
	}

	private void setupVersionPopup(Activity activity) {

		// The popup is built once and reused; its adapter and row listener are set again each time
		// it opens.
		if (null == versionDialog) {
			versionDialog = new CommonPopupWindow(activity, null);
		}

		versionDialog.setAdapter(versionAdapter);
		versionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				versionDialog.dismiss();
				// The tapped row becomes the current index, and showCurrentVersion loads the
				// directories of that version.
				versionResult.setCurIndex(position);
				showCurrentVersion();
			}

		});

		View anchorView = activity.findViewById(R.id.ll_switch);
		versionDialog.showBelow(anchorView);

	}

	private void showCurrentVersion() {
		// Does nothing unless the result is positive and an index has been chosen.
		if (versionResult.getResult() > 0 && versionResult.getCurIndex() >= 0) {
			CourseVersionEntity entity = (CourseVersionEntity) versionResult.getItems().get(versionResult.getCurIndex());
			String allVersion = entity.getAllVersion();
			versionText.setText(allVersion);

			presenter.loadDirectories(entity);
			// A new version always returns to the directory list and hides the sync bar.
			listType = LISTTYPE.DIRECTORY;
			bottomLayout.setVisibility(View.GONE);

		}
	}

	@Override
	public void showLoading() {
		((BaseFragmentActivity) activity).showProgressDialog3(R.string.waiting);
	}

	@Override
	public void hideLoading() {
		((BaseFragmentActivity) activity).dismissProgressDialog2();
	}

	@Override
	public void onFinish() {

	}

	private void showMessage(String msg) {

		((BaseFragmentActivity) activity).showToast(msg);
	}

	/**
	 * Starts fetching the first selected file that is not yet synced; returns false when none is left.
	 */
	private boolean uploadNext() {

		// Picks the first checked file not yet marked done; isUploadType decides which presenter
		// request fetches it.
		for (FileInfo fileInfo : fileList.selectItems) {
			if (!fileInfo.isUpload()) {
				currentFile = fileInfo;
				if (currentFile.isUploadType()) {
					presenter.requestUploadedFile(currentFile.getRcode());
				} else {
					presenter.requestResourceFile(currentFile.getRcode());
				}

				return true;
			}
		}
		return false;

	}

	/**
	 * Called through handler message 1 after each successful download.
	 */
	private void continueSync() {
		PCEventEntity eventEntity = new PCEventEntity(7, null);
		// The event goes out on the default EventBus before every step, including the last one.
		EventBus.getDefault().post(eventEntity);
		if (uploadNext()) {
			progressDialog.nextFile();
		} else {
			// Clearing the done flags at the end lets a later sync fetch all checked files again.
			for (FileInfo fileInfo : fileList.selectItems) {
				fileInfo.setUpload(false);
			}
			progressDialog.dismiss();
			showMessage("同步完成！");
		}
	}

	@Override
	public void showError(VolleyError error) {
		showMessage(new ErrorMessageHelper().getErrorMessage(getContext(), error));
		// Message 0 closes the progress dialog, so a failed request does not leave it open.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void showVersions(CourseVersionResult result) {
		this.versionResult = result;
		// The popup only opens when the result is positive and the current index is not negative.
		if (this.versionResult.getResult() > 0 && this.versionResult.getCurIndex() >= 0) {

			versionAdapter.setVersions(this.versionResult.getItems());
			setupVersionPopup(activity);

		}

	}

	@Override
	public void showDirectories(List<CourseDirectoryEntity> directories) {
		pullRefreshList.setAdapter(directoryAdapter);
		// The first directory is dropped, so 4 entries give 3 rows; with one entry or none, the
		// adapter keeps its earlier rows.
		if (directories != null && directories.size() > 1) {
			directories.remove(0);
			directoryAdapter.setDirectories(directories);
		}

	}

	@Override
	public void startDownload(String url) {
		downloadFile(url);
	}

	@Override
	public void onSelectionChanged(boolean checked) {
		notifyResourceChanged();

	}

	/**
	 * Upload-type files go through the same download path as resource files.
	 */
	@Override
	public void startUpload(String url) {
		downloadFile(url);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		notifyResourceChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private enum LISTTYPE {
		DIRECTORY, RESOURCE
	}
}
