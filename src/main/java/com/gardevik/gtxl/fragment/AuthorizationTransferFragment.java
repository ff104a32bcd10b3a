/*
 * Shows an authorization status page whose background image switches between a wait, a success and
 * a failure picture according to the stored state, and only the failure state shows the info text.
 * State and text may be set before the view exists; onCreateView applies them once the views are
 * found, and setStateAndInfo applies them at once. The back button removes this fragment and tells
 * FragmentMainActivity to clear its reference to it.
 */
package com.gardevik.gtxl.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.FragmentMainActivity;

public class AuthorizationTransferFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Only stores the value; it reaches the screen at the next onCreateView or through
     * setStateAndInfo.
     */
    public void setState(int mState) {
        this.mState = mState;
    }

    public void setInfo(String mInfo) {
        this.mInfo = mInfo;
    }

    public static int STATE_WAIT = 0;
    public static int STATE_SUCCESS = 1;
    public static int STATE_FAIL = 2;
    private RelativeLayout mLayout;
    private TextView mTvInfo;
    private int mState;
    private String mInfo;
    private ImageView mIVBack;
    private RippleView mRippleBack;

    public AuthorizationTransferFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_transfer_authorization, null);

        mLayout = (RelativeLayout) view.findViewById(R.id.license_status_id);
        mTvInfo = (TextView) view.findViewById(R.id.tv_license_hint);
        mIVBack = (ImageView) view.findViewById(R.id.authorization_transfer_back);
        mRippleBack = (RippleView) view.findViewById(R.id.ripple_authorization_transfer_back);
        mRippleBack.setOnClickListener(this);

        reset();
        return view;
    }

    public void setStateAndInfo(int state, String info) {
        this.mState = state;
        this.mInfo = info;
        reset();
    }

    /**
     * Does nothing until onCreateView has found both views. Any state other than STATE_WAIT or
     * STATE_SUCCESS, for example 2 or 5, takes the failure branch, which alone shows mInfo.
     */
    private void reset() {
        if (mLayout != null && mTvInfo != null) {
            if (mState == STATE_WAIT) {
                mTvInfo.setVisibility(View.INVISIBLE);
                mLayout.setBackgroundResource(R.drawable.wait_accredit);
            } else if (mState == STATE_SUCCESS) {
                mTvInfo.setVisibility(View.INVISIBLE);
                mLayout.setBackgroundResource(R.drawable.accredit_success);

            } else {
                mTvInfo.setVisibility(View.VISIBLE);
                mTvInfo.setText(mInfo);
                mLayout.setBackgroundResource(R.drawable.accredit_failure);

            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ripple_authorization_transfer_back:
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, though then the removal can be lost on restore; the activity is
                // told afterwards to drop its reference.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commitAllowingStateLoss();
                ((FragmentMainActivity) getActivity()).clearTransferFragment();
            default:
                break;
        }
    }
}
