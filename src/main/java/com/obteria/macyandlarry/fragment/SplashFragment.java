/*
 * One page of a three-page first-run guide. newInstance packs the page index, a settings flag and
 * the user type into the arguments. onCreateView reads them back, picks the teacher or parent
 * image for that page, and decides which buttons show. Either button clears the first-use
 * preference for the current role and leaves the guide. Opened from settings, leaving only
 * finishes the activity; otherwise it starts MainActivity when a user is stored, or SignInActivity
 * when none is, and then finishes.
 */
package com.obteria.macyandlarry.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("ValidFragment")
public class SplashFragment extends Fragment {

	private ImageView splashImage;

	private int position;

	private Activity activity;

	private static DisplayImageOptions displayOptions;

	private static ImageLoader imageLoader;

	private boolean isTeacher;

	private String userType;

	private boolean isSetting;

	/**
	 * Public so that the framework can recreate the fragment; build instances with newInstance.
	 * The parameters then travel in the arguments Bundle and survive recreation.
	 */
	public SplashFragment() {
		super();
	}

	/**
	 * The loader and options fields are static, so they are shared by every page and refreshed by
	 * each call here.
	 */
	public static SplashFragment newInstance(int position, boolean isSetting, String userType) {
		final SplashFragment fragment = new SplashFragment();
		final Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putBoolean("isSetting", isSetting);
		args.putString("userType", userType);
		fragment.setArguments(args);

		imageLoader = ImageLoader.getInstance();
		displayOptions = ImgOptionBuilder.getSplashImgOptions();
		return fragment;
	}

	private boolean checkTeacherRole() {
		// Any userType that does not equal the teacher role counts as non-teacher, and that user
		// sees the parent images.
		return Init.getInstance().getRoleTeacher().equals(userType);
	}

	private boolean checkParentRole() {
		return Init.getInstance().getRoleParent().equals(userType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater.inflate(R.layout.fra_splash, null);
		splashImage = (ImageView) v.findViewById(R.id.iv_splach);

		final ImageButton btnEnterNow = (ImageButton) v.findViewById(R.id.btn_enter_now);
		final ImageButton btnJump = (ImageButton) v.findViewById(R.id.btn_jump);

		final Bundle bundle = getArguments();
		// Arguments must have been set by newInstance; a fragment without them fails at this line.
		position = bundle.getInt("pos");
		isSetting = bundle.getBoolean("isSetting");
		userType = bundle.getString("userType");
		// The role decides both the image set and which first-use flag the buttons clear.
		isTeacher = checkTeacherRole();

		btnEnterNow.setBackgroundResource(R.drawable.btn_scroll_start);
		btnJump.setBackgroundResource(R.drawable.btn_scroll_skip);

		// Page 0 shows only skip, page 1 hides enter and leaves skip as the layout has it, and
		// page 2 shows enter. Any other index keeps the layout's defaults and no image.
		switch (position) {
			case 0:
				final String img1 = "drawable://" + (isTeacher ? R.drawable.splash_teacher_1 : R.drawable.splash_parent_1);
				splashImage.setBackgroundResource((isTeacher ? R.drawable.splash_teacher_1 : R.drawable.splash_parent_1));
				btnJump.setVisibility(View.VISIBLE);
				btnEnterNow.setVisibility(View.GONE);
				break;
			case 1:
				final String img2 = "drawable://" + (isTeacher ? R.drawable.splash_teacher_2 : R.drawable.splash_parent_2);
				splashImage.setBackgroundResource((isTeacher ? R.drawable.splash_teacher_2 : R.drawable.splash_parent_2));
				btnEnterNow.setVisibility(View.GONE);
				break;
			case 2:
				final String img3 = "drawable://" + (isTeacher ? R.drawable.splash_teacher_3 : R.drawable.splash_parent_3);
				splashImage.setBackgroundResource((isTeacher ? R.drawable.splash_teacher_3 : R.drawable.splash_parent_3));
				btnEnterNow.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		btnEnterNow.setOnClickListener(clickListener);
		btnJump.setOnClickListener(clickListener);
		LogUtil.i("SplashFragment 初始化");

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the splash drawable when the fragment is destroyed; the view may never have
		// been created, hence the null check.
		if(null != splashImage)
			splashImage.setBackgroundResource(0);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Clears only the current role's first-use flag, so a user of the other role still
			// gets their own guide.
			if(isTeacher)
				PreferencesUtils.putBoolean(activity, "is_frist_teacher_use", false);
			else
				PreferencesUtils.putBoolean(activity, "is_frist_parent_use", false);

			enterMainScreen();
		}
	};

	private void enterMainScreen() {
		// When opened from settings, no new screen is started and finish alone closes the guide.
		if (!isSetting) {
			if (ProcessUtil.getUser(activity) != null)
				activity.startActivity(new Intent(activity, MainActivity.class));
			else
				activity.startActivity(new Intent(activity, SignInActivity.class));
		}
		activity.finish();
	}
}
