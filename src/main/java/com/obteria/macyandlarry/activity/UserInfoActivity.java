/*
 * Displays the signed-in user's profile, opens an editor screen for each editable row, and
 * replaces the header image. The profile is read again from ProcessUtil.getUser in onResume, so
 * values saved by UserProEditActivity appear when the user returns. Tapping the header row starts
 * ExitFromSettings for a result. A RESULT_OK result with a "filename" extra starts a two-step
 * chain: FileUploader sends the file, and its response string is passed to
 * UserApi.uploadHeaderImage. The user parsed from that second reply updates the cached user, the
 * t_friend row and the header view. One progress dialog spans both steps and is closed by the
 * final success handler or by the error listeners.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.parser.UserParser;
import com.obteria.macyandlarry.api.send.FileUploader;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.exception.DataParseError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人信息详细页面
 * 
 */
public class UserInfoActivity extends BaseActivity  {
   private  String preview = "";
	/**
	 * Replaced on every onResume; the row click handlers read it to build the editor's intent
	 * extras.
	 */
	private User user;
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_info);
		
		if(getIntent().getExtras()!=null){
			// getStringExtra returns null when the extras lack a "preview" key, so this can
			// overwrite the empty default with null.
			preview = getIntent().getStringExtra("preview");
		
		}
		
		 imageLoader = ImageLoader.getInstance();
		
		initView();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read here rather than in onCreate so that edits saved on the editor screen show up once
		// this screen resumes.
		user = ProcessUtil.getUser(this);
		if(user != null){
			TextView registerName = (TextView) findViewById(R.id.register_name);
			registerName.setText(user.getRegisterName());
			TextView mobile = (TextView) findViewById(R.id.mobile);
			mobile.setText(StringUtil.phoneNumMidHide(user.getMobile()));
			TextView realName = (TextView) findViewById(R.id.real_name);
			realName.setText(user.getRealName()!=null ? user.getRealName():"");
			TextView nickName = (TextView) findViewById(R.id.nickname);
			nickName.setText(user.getNickName() !=null ? user.getNickName():"还没设置昵称");
			// Only the exact string "1" selects the text requiring verification; null or any other
			// value shows the text saying no verification is needed.
			if ("1".equals(user.getVerifyState())) {
				TextView tv = (TextView) findViewById(com.valrivel.common.R.id.right);
				tv.setText("别人加我需要验证");
			} else {
				TextView tv = (TextView) findViewById(com.valrivel.common.R.id.right);
				tv.setText("别人加我不需要验证");
			}
			TextView sign = (TextView) findViewById(R.id.sign);
			sign.setText(user.getSign());

			  
			     // An empty stored path stays "" instead of being joined to the download base URL.
			     String header_url = TextUtils.isEmpty(user.getHeader_image_url())?"":
						  UriUtils.concatMapUrl(Init.getInstance()
								  .getDownLoadBaseUrl(), user.getHeader_image_url());
			ImageView headerView = (ImageView) findViewById(R.id.header);
			imageLoader.displayImage(header_url,headerView,ImgOptionBuilder.getHeaderOptions(R.drawable.lxr_head));
			
		}
	}
	
	private void initView() {
		ImageButton imageBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
		// Guarded because this view is looked up by id and may be absent from the layout.
		if (imageBtnLeft != null) {
			imageBtnLeft.setVisibility(View.VISIBLE);
			imageBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		TextView userInfo = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		Resources resources = getResources();
		userInfo.setText(resources.getString(R.string.my_info));
		
		
		
		// Request code 0 is not checked in onActivityResult, so any OK result carrying a filename
		// starts an upload.
		findViewById(R.id.layout_header).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				        Intent startExitFromSettings = new Intent(UserInfoActivity.this, ExitFromSettings.class);
				              startActivityForResult(startExitFromSettings, 0);
			}
		});
		
		
		findViewById(R.id.layout_nickname).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
				// Each editor intent carries exactly one key, and UserProEditActivity picks its
				// mode from whichever key is non-null. The fallback literal keeps the key
				// non-null, so a user without a nickname still opens the nickname editor, with
				// "nick_name" as its hint.
				intent.putExtra("nick_name", user.getNickName()!= null ? user.getNickName():"nick_name");
                UserInfoActivity.this.startActivity(intent);
				
			}
		});
		
        findViewById(R.id.layout_gender).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
                // Same pattern: the "gender" key makes the editor save under the server field
                // "sex".
                intent.putExtra("gender", user.getGender()!= null ? user.getGender():"gender");
                UserInfoActivity.this.startActivity(intent);
				
			}
		});
		
		  findViewById(R.id.layout_right).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
	                // The "verify_state" key makes the editor save under the server field
	                // "verify_when_follow".
	                intent.putExtra("verify_state", user.getVerifyState()!= null ? user.getVerifyState():"verify_state");
	                UserInfoActivity.this.startActivity(intent);
				}
			});
		  

		  findViewById(R.id.layout_sign).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this, UserProEditActivity.class);
	                // The "sign" key makes the editor prefill its input with the current signature
	                // as text, not as a hint.
	                intent.putExtra("sign", user.getSign()!= null ? user.getSign():"sign");
	                UserInfoActivity.this.startActivity(intent);
				}
			});

		
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK&&data!=null){
			
		     // The returned path serves as the map key, the path value and the File location.
		     String filename = (String) data.getExtras().get("filename");
			LogUtil.i(filename);
			 // 添加文件
	        File file = new File(filename);
	        
	        // Both maps are keyed by the same path, one entry each, for a single-file upload.
	        Map<String, String> filepaths = new HashMap<String, String>();
	        filepaths.put(filename, filename);
	        Map<String, File> files = new HashMap<String, File>();
	        files.put(filename, file);

	        uploadFiles(filepaths, files);
		}

		
	}


	
	
	
	
	private void uploadFiles(Map<String, String> filepaths, Map<String, File> files) {
		
		
		 final ProgressDialog progressDialog = new ProgressDialog(this, 3);

	        progressDialog.setMessage(getString(R.string.waiting));
	        progressDialog.setCancelable(true);
	        progressDialog.setCanceledOnTouchOutside(false);
	        // Shown before either request is sent; nothing here dismisses it before a response or
	        // error arrives.
	        progressDialog.show();
	        // Both steps' error paths dismiss the dialog. Parse failures from the
	        // second step are routed here too.
	        final Response.ErrorListener setHeaderErrorListener = new Response.ErrorListener() {

	            @Override
	            public void onErrorResponse(VolleyError error) {
	                progressDialog.dismiss();
	                String errorMsg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
	                showToast(errorMsg);
	            }
	        };
	        
	        // Second step: handles the reply to uploadHeaderImage.
	        final Response.Listener<String> setHeaderListener =new Response.Listener<String>() {
	    
				@Override
				public void onResponse(String response) {
					
					 // Dismissed before parsing, so the dialog also closes when parsing throws.
					 progressDialog.dismiss();
					  try {
						  
			                User user = new UserParser().parse(response);
			                
			                ProcessUtil.updateUser(getContext(), user);
			                // Copies the new header path into the t_friend row whose f_id is the
			                // current user's id. String.valueOf turns a null path into the text
			                // "null", which sqlEscapeString then quotes.
			                AppDatabase.getInstance(UserInfoActivity.this).sqlExecSQL("update t_friend set header_image_url="+DatabaseUtils.sqlEscapeString(String.valueOf(user.getHeader_image_url()))+" where f_id="+ProcessUtil.getUser(UserInfoActivity.this).getUserId()); 
			   
			                String header_url = TextUtils.isEmpty(user.getHeader_image_url())?"":
									  UriUtils.concatMapUrl(Init.getInstance()
											  .getDownLoadBaseUrl(), user.getHeader_image_url());
			                
			                ImageView headerView = (ImageView) findViewById(R.id.header);
					
			                // The placeholder here is f_default_header, while onResume uses
			                // lxr_head.
			                imageLoader.displayImage(header_url,headerView,ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
			                
			                

			            } catch (DataParseError e) {
			                e.printStackTrace();
			                setHeaderErrorListener.onErrorResponse(e);
			            }
				}
			};
			
		      // First-step error listener; it behaves exactly like setHeaderErrorListener.
		      final   Response.ErrorListener errorListener = new Response.ErrorListener() {

		            @Override
		            public void onErrorResponse(VolleyError error) {
		                progressDialog.dismiss();
		                String errorMsg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
		                showToast(errorMsg);
		            }
		        };
		        
		        
		   
		
			//上传图片到服务器
	        Response.Listener<String> listener = new Response.Listener<String>() {

	                @Override
	                public void onResponse(String response) {
	                   
	                   // The upload response is passed on unchanged as the argument of the
	                   // header-image call, which chains the second step.
	                   UserApi.uploadHeaderImage(UserInfoActivity.this, response, setHeaderListener, setHeaderErrorListener);
	                }
	            };
	         try {
	  		   
	  		   // A VolleyError thrown synchronously here is only printed, and neither error
	  		   // listener runs.
	  		   FileUploader.upload(this, filepaths, files, listener,errorListener);
	  	
	  	    } catch (VolleyError e) {
	  		  e.printStackTrace();
	  	    }
		
	}
	
}
