/*
 * Shows a contacts screen that toggles one container between a colleague list and a
 * project-contact list, with a title and icon that follow the visible list. Both list fragments
 * are built once in onCreate and swapped on each tap of the contacter ripple, tracked by
 * isColleagueFragment. The selected contact, stored through setSelectedContacter, is what the
 * popup dialog's listener calls, texts or opens project details for. Analytics events are split by
 * whether GECUtil.canViewProject() holds.
 */
package com.gardevik.gtxl.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.fragment.ColleagueFragment;
import com.gardevik.gtxl.fragment.ProjectContacterFragment;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ProcessContacterPopDialog;
import com.umeng.analytics.MobclickAgent;

public class ContacterActivity extends FragmentActivity implements
		View.OnClickListener {
	private TextView mTextViewTitle;
	private ImageButton mImageButtonBack;
	private RippleView mRippleBack;
	private RippleView mRippleContacter;
	private RippleView mRippleSearch;
		
	private ImageButton mImageButtonContacter;
	
	private FragmentManager fm;
	private ColleagueFragment colleagueFragment;
	private ProjectContacterFragment projectContaterFragment;
	
	private Contacter selectedContacter;
	/**
	 * Starts true because onCreate puts the colleague fragment in the container; onClick flips it
	 * on each toggle, so it must stay in step with the fragment actually shown.
	 */
	private boolean isColleagueFragment = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_contacter);
		mTextViewTitle = (TextView) findViewById(R.id.textview_contacter);
		mImageButtonBack = (ImageButton) findViewById(R.id.contacter_back);	
		
		mRippleBack = (RippleView) findViewById(R.id.ripple_contacter_back);
		mRippleContacter = (RippleView) findViewById(R.id.ripple_icon_contacter);
		mRippleSearch = (RippleView) findViewById(R.id.ripple_icon_search);
				
		mRippleBack.setOnClickListener(this);
		mImageButtonBack.setOnClickListener(this);
		mRippleSearch.setOnClickListener(this);
		
		// The two fragments are kept for the activity's lifetime, so each toggle reuses the same
		// instance instead of building a new one.
		projectContaterFragment = new ProjectContacterFragment(getApplicationContext());
		colleagueFragment = new ColleagueFragment(getApplicationContext());
		fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replaces the list a recreated activity restores, before its view is built, so the
        // container holds the colleague list that isColleagueFragment says.
        transaction.replace(R.id.fragment_layout, colleagueFragment);      
        transaction.commitNowAllowingStateLoss();	
        
        mImageButtonContacter = (ImageButton) findViewById(R.id.icon_contacter);      
        mRippleContacter.setOnClickListener(this);         
	}
		
	public void setSelectedContacter(Contacter selectedContacter) {
		this.selectedContacter = selectedContacter;
	}

	public Contacter getSelectedContacter() {
		return selectedContacter;
	}
		
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The ripple and the image button both close the screen, since either may receive the tap.
		case R.id.ripple_contacter_back:
		case R.id.contacter_back:
			finish();
			break;
		case R.id.ripple_icon_contacter: {
			FragmentTransaction transaction = fm.beginTransaction();
			// Switches to whichever list is not shown, for example colleague to project contacts,
			// then swaps the title text and the icon to match the new state.
			if (isColleagueFragment) {
				transaction.replace(R.id.fragment_layout, projectContaterFragment);
				isColleagueFragment = false;
				mTextViewTitle.setText("联系人");
				mImageButtonContacter.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tsicon));
				// The same tap is logged under a leader or a worker event key, chosen by
				// canViewProject().
				if (GECUtil.canViewProject()) {
					MobclickAgent.onEvent(this, GECConfig.vv_leader_Click_ContactButton); 
				} else {
					MobclickAgent.onEvent(this, GECConfig.vv_worker_Click_ContactButton); 
				}
			} else {
				transaction.replace(R.id.fragment_layout, colleagueFragment);
				isColleagueFragment = true;
				mTextViewTitle.setText("同事");
				mImageButtonContacter.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.lxricon));
				if (GECUtil.canViewProject()) {
					MobclickAgent.onEvent(this, GECConfig.vv_leader_Click_ColleagueButton); 
				} else {
					MobclickAgent.onEvent(this, GECConfig.vv_worker_Click_ColleagueButton); 
				}
				
			}
			 // Allowing state loss stops the commit from throwing if the activity state was
			 // already saved, though that toggle may then be dropped on restore.
			 transaction.commitAllowingStateLoss();
			break;
		}
		case R.id.ripple_icon_search: {
			Intent intent = new Intent(getApplicationContext(),
					SearchContacterActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Every callback reads selectedContacter, so a contact must be set before the dialog's buttons
	 * fire.
	 */
	public class DialogClickListener implements ProcessContacterPopDialog.IOnDialogClickListener {

		@Override
		public void onCallClick() {
			if (GECUtil.canViewProject()) {
				MobclickAgent.onEvent(ContacterActivity.this, GECConfig.vv_leader_Click_Item_Contacter); 
			} else {
				MobclickAgent.onEvent(ContacterActivity.this, GECConfig.vv_worker_Click_Item_Contacter); 
			}
			// ACTION_CALL dials the number at once rather than opening the dialer, and needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(
					Intent.ACTION_CALL,
					Uri.parse("tel:"
							+ selectedContacter.getPhone()));
			startActivity(intent);
		}

		@Override
		public void onSendMSGClick() {
			// An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the contact's
			// phone.
			Intent intent = new Intent(
					Intent.ACTION_SENDTO,
					Uri.parse("smsto:"
							+ selectedContacter.getPhone()));
			startActivity(intent);
		}

		@Override
		public void onCheckProjectClick() {
			Intent intent = new Intent(getApplicationContext(),
					CheckContacterProjectActivity.class);
			// Passes the contact itself as an extra, so Contacter must be Serializable or
			// Parcelable; isDepartment false marks a person rather than a department.
			intent.putExtra("contacter", selectedContacter);
			intent.putExtra("isDepartment", false);
			startActivity(intent);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registers the activity with the shared ActivityUtil list only while it is in the
		// foreground; onPause removes it, keeping the two calls paired.
		ActivityUtil.getActivityUtil().addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ActivityUtil.getActivityUtil().removeActivity(this);
	}
}
