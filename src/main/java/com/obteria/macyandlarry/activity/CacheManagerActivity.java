/*
 * Lists the files under a resources folder on external storage, lets the user flag them, and
 * deletes the flagged ones after a confirmation. onCreate wires the select-all and delete buttons,
 * then starts LoadFilesTask, which builds the file list in the background and, when done, gives it
 * to FileListAdapter3. The delete button runs DeleteFilesTask on a copy of the list, and the task
 * then trims the shown list to the items it kept. The fields fileItems, adapter, progressDialog
 * and allSelected are shared by the listeners and both tasks.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.FileListAdapter3;
import com.obteria.macyandlarry.adapter.listener.FileSelectListener;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.FileItem;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.async.FixedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheManagerActivity extends BaseActivity{
	
	/**
	 * Holds this activity and is used for the adapter, the load task and opening files.
	 */
	private Context context = null;
	private ProgressDialog progressDialog = null;

	private AlertDialog alertDialog = null;
	private FileListAdapter3 adapter = null;
	private List<FileItem> fileItems = null;
	private ListView listView = null;
	private TextView selectAllButton = null;
	private TextView deleteButton = null;
	/**
	 * Decides whether the next select-all press sets or clears every flag.
	 */
	private boolean allSelected = false;
	private TextView selectedSizeView=null;//选中文件大小
	private TextView emptyView=null;
	private ImageButton backButton=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.act_cache_manager);

		TextView title = findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(R.string.cache_manager);

		listView=findViewById(R.id.list_view);
		listView.setItemsCanFocus(true);
		
		selectAllButton=findViewById(R.id.button_selectall);
		deleteButton=findViewById(com.valrivel.common.R.id.button_delete);
		selectedSizeView=findViewById(R.id.selected_size);
		emptyView=findViewById(R.id.nothing);
		initTitleBar();
		// Acts only on ACTION_DOWN and consumes it. Example: with 3 items and allSelected false, a
		// press flags all 3, sets the selected count to 3, flips allSelected to true and shows the
		// cancel label. The next press clears all flags and sets the count to 0.
		selectAllButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// While the list is null or empty, the press is consumed and nothing toggles.
					if(fileItems==null || fileItems.size()==0){
						return true;
					}
					for(int i=0; i<fileItems.size(); i++) {
						fileItems.get(i).setDeleteFlag(allSelected==false);
					}
					allSelected = (allSelected == false);
					if(adapter != null) {
						int selectedCount = (allSelected ? fileItems.size() : 0);
						adapter.setSelectedCount(selectedCount);
						// Setting the adapter again and notifying it redraws the rows so they
						// match the new flags.
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					int resourceId = (allSelected ? R.string.cancel : R.string.select_all);
					v.setSelected(allSelected);
					((TextView)v).setText(resourceId);
					return true;
				}
				return false;
			}
		});

		deleteButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(fileItems==null || fileItems.size()==0){
						return true;
					}
					// No confirmation dialog is shown when nothing is selected.
					if(adapter.getSelectedCount() <=0) {
						return true;
					}
					alertDialog = showConfirmDialog("警告", "文件删除后，将不可恢复，\n是否继续？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DeleteFilesTask deleteFilesTask = new DeleteFilesTask();
									// Passes a copy, so the removals made during deletion do not
									// touch the list the adapter shows.
									deleteFilesTask.execute(new ArrayList<FileItem>(fileItems));
								}
							},
							null, null);
					return true;
				}
				return false;
			}
		});
		// Loading starts only after both listeners are set. Until the list exists, both buttons do
		// nothing.
		LoadFilesTask loadFilesTask = new LoadFilesTask(context);
		loadFilesTask.execute();
	}

	protected class LoadFilesTask extends FixedAsyncTask<String, Void, List<FileItem>> {
		private Context context;
		public LoadFilesTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后");
		}

		@Override
		protected List<FileItem> doInBackground(String... params) {
			fileItems = loadFileItems(AppConstants.EXTERNAL_STORAGE_ROOT+"/unxin/resources/");
			return fileItems;
		}

		@Override
		protected void onPostExecute(List<FileItem> fileItems) {
			// Selection size changes update the size label, and a clicked row opens its file.
			adapter = new FileListAdapter3(context, fileItems, new FileSelectListener() {
				@Override
				public void onSizeChanged(long selectedSize) {
					selectedSizeView.setText("选中文件大小："+ FileUtil.formatFileSize(selectedSize));
				}
				@Override
				public void onFileClicked(String filePath) {
					openFile(filePath);
				}
			});
			listView.setAdapter(adapter);

			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			// The empty view is shown when no file was found. Nothing in this class hides it
			// again.
			if(adapter.getCount()==0){//无数据，界面显示提示
				setEmptyViewVisible(true);
			}
		}

	}
	
	protected class DeleteFilesTask extends FixedAsyncTask<List<FileItem>, Void, Boolean> {
		private List<FileItem> remaining;

		@Override
		protected void onPreExecute() {
			progressDialog = showProgressDialog("缓冲提示", "正在删除，请稍后...");
		}

		@Override
		protected Boolean doInBackground(List<FileItem>... params) {
			// Starts as the copy. After deletion it holds only the unflagged items.
			remaining = params[0];
			deleteSelectedFiles(remaining);
			// Always returns true, and onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			// The list the adapter shows changes here, on the UI thread, to what the task kept.
			fileItems.retainAll(remaining);
			if(adapter != null) {
				// No item is flagged after deletion, so the count and the select-all label go back
				// to their start state.
				adapter.setSelectedCount(0);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			if(selectAllButton != null) {
				selectAllButton.setText(R.string.select_all);
			}
			if(adapter.getCount()==0){
				setEmptyViewVisible(true);
			}
		}
	}
	
	private void openFile(String path) {
		try {
			String type = StringUtil.patternType(path);
			if(AttachmentOpener.isDocument(type)){
				AttachmentOpener.openFile(context, new File(path), type);
			}else if(AttachmentOpener.isAudioOrVideo(type)||AttachmentOpener.isImage(type)){
				AttachmentOpener.openUri(context, "file://"+path);
			}else{
				showMessageDialog("警告", "未知文件类型，无法识别");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 遍历目录读取文件列表
	 */
	private List<FileItem> loadFileItems(String path) {
		fileItems=new ArrayList<FileItem>();
		// A null or empty listing leaves an empty list.
		List<File> files = FileUtil.listFile(path);
		if(files != null && !files.isEmpty()){
			for (File file : files) {
				// Despite its name, this holds the file's own absolute path.
				String parentPath = file.getAbsolutePath();
				String format=FileUtil.getFileFormat(parentPath);
				// The size is the file length in bytes, and it feeds the selected-size total.
				long size=new File(parentPath).length();
				String name =FileUtil.getFileName(parentPath);
				FileItem f=new FileItem(name,parentPath,size,format);
				fileItems.add(f);
			}
		}
		return fileItems;
	}

	/**
	 * 设置空界面是否显示
	 */
	private void setEmptyViewVisible(boolean flag){
		// False uses INVISIBLE, so the view keeps its place in the layout.
		emptyView.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
	}
	/**
	 * 显示消息对话框
	 */
	@Override
	protected AlertDialog showMessageDialog(String title, String message) {
		// Stored in the same field the confirm dialog uses, so the field holds only the latest
		// dialog.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.show();
		return alertDialog;
	}
	@Override
	protected AlertDialog showConfirmDialog(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.show();
		// The dismiss listener is attached after show, and only when one is given. The delete
		// button passes null.
		if(dismissListener != null)
			alertDialog.setOnDismissListener(dismissListener);
		return alertDialog;
	}

	/**
	 * 删除选中的文件
	 */
	protected void deleteSelectedFiles(List<FileItem> files) {
		// Removes flagged items through the iterator, so the loop avoids
		// ConcurrentModificationException. The task passes a copy of the shown list; unflagged
		// items stay, and onPostExecute keeps only those in the list the adapter shows.
		Iterator<FileItem> it = files.iterator();
		while(it.hasNext()) {
			FileItem file = it.next();
			if(file.getDeleteFlag()) {
				// The item leaves the list right after the delete call, and nothing here checks
				// whether the file was really removed.
				FileUtil.deleteFile(file.getPath());
				it.remove();
			}
		}
	}

	@Override
	protected ProgressDialog showProgressDialog(String title, String message) {
		// Delegates to the base dialog with a null third argument. Both tasks keep the result in
		// progressDialog so they can dismiss it later.
		ProgressDialog dialog=super.showProgressDialog6(title,message,null);
		return dialog;
	}
}
