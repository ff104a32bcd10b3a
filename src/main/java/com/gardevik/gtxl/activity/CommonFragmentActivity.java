/*
 * Hosts one fragment, chosen by the required "type" extra: personal info for the user or a
 * contact, feedback, settings, or service staff. The title is set to match. An unknown type leaves
 * the container empty and fragmentType null. Choose-photo results with request code 101 go to the
 * personal-info fragment. The activity registers with ActivityUtil and MobclickAgent while resumed
 * and unregisters on pause. On back, only the "myinfo" type returns RESULT_OK.
 */
package com.gardevik.gtxl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.FeedbackFragment;
import com.gardevik.gtxl.fragment.PersonalInfoFragment;
import com.gardevik.gtxl.fragment.ServiceUserFragment;
import com.gardevik.gtxl.fragment.SettingsFragment;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 功能描述、个人信息或者软件使用反馈界面或者设置界面
 */
public class CommonFragmentActivity extends FragmentActivity implements
		View.OnClickListener {
	private RippleView mRippleBack;
	private ImageView mImageViewBack;
	private PersonalInfoFragment mPersonalInfoFragment;
	private ServiceUserFragment mServiceUserFragment;
	private FeedbackFragment mFeedbackFragment;
	private SettingsFragment mSettingsFragment;
	private String fragmentType;
	private TextView mTextViewTitle;
	/**
	 * Compared in onActivityResult to pick out choose-photo results.
	 */
	private int RequstCodeChoosePhoto = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_commonfragment);

		mImageViewBack = (ImageView) findViewById(R.id.commonfragmentactivity_back);
		mTextViewTitle = (TextView) findViewById(R.id.commonfragmentactivity_title);
		mRippleBack = (RippleView) findViewById(R.id.ripple_commonfragmentactivity_back);

		mRippleBack.setOnClickListener(this);
		mImageViewBack.setOnClickListener(this);

		// getStringExtra gives null when the extra is missing, and type.equals would then throw,
		// so callers must always pass "type".
		String type = getIntent().getStringExtra("type");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (type.equals("myinfo")) {
			fragmentType = "myinfo";
			mTextViewTitle.setText("个人信息");
			mPersonalInfoFragment = new PersonalInfoFragment();
			mPersonalInfoFragment.setIsUser(true);
			transaction.replace(R.id.fragment_contents, mPersonalInfoFragment);
			// commitAllowingStateLoss lets the commit go through even after the instance state has
			// been saved.
			transaction.commitAllowingStateLoss();
		} else if (type.equals("feedback")) {
			mTextViewTitle.setText("VV使用反馈");
			fragmentType = "feedback";
			mFeedbackFragment = new FeedbackFragment();
			transaction.replace(R.id.fragment_contents, mFeedbackFragment);
			transaction.commitAllowingStateLoss();
		} else if (type.equals("setting")) {
			mTextViewTitle.setText("设置");
			fragmentType = "setting";
			mSettingsFragment = new SettingsFragment();
			transaction.replace(R.id.fragment_contents, mSettingsFragment);
			transaction.commitAllowingStateLoss();
		} else if (type.equals("contacter")) {
			mTextViewTitle.setText("联系人信息");
			fragmentType = "contacter";
			mPersonalInfoFragment = new PersonalInfoFragment();
			mPersonalInfoFragment.setIsUser(false);
			// The contact comes from the "contacterInfo" extra and is shown with setIsUser(false).
			mPersonalInfoFragment
					.setContacter((Contacter) getIntent()
							.getSerializableExtra("contacterInfo"));
			transaction.replace(R.id.fragment_contents, mPersonalInfoFragment);
			transaction.commitAllowingStateLoss();
		} else if (type.equals("service")) {
			mTextViewTitle.setText("服务人员信息");
			fragmentType = "service";
			mServiceUserFragment = new ServiceUserFragment();
			transaction.replace(R.id.fragment_contents, mServiceUserFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == RequstCodeChoosePhoto) {
			// Only the "myinfo" and "contacter" types create mPersonalInfoFragment, so this
			// forwarding relies on one of them being shown.
			mPersonalInfoFragment.changePhoto(data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Added on resume and removed on pause, so ActivityUtil holds this activity only while it
		// is in the foreground.
		ActivityUtil.getActivityUtil().addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.getActivityUtil().removeActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ripple_commonfragmentactivity_back:
		case R.id.commonfragmentactivity_back:
			// fragmentType holds the same "myinfo" literal assigned in onCreate, and identical
			// string literals are one interned object, so this reference comparison matches.
			if (fragmentType == "myinfo") {
				// Other types finish without setting a result, which the caller sees as
				// RESULT_CANCELED.
				setResult(RESULT_OK);
			}
			finish();
			break;
		default:
			break;
		}
	}

}
