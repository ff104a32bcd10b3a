/*
 * Builds the home screen: a head image, a set of entry tiles, an update marker and a two-page
 * image pager with a dot indicator. onCreateView sets the status bar, inflates the layout and
 * hands it to initViews, which finds each view, routes every tile tap to onClick, fills the pager
 * and starts loading the head image. onClick opens a different screen for each tile. The head tap
 * opens the host's side menu, and the scan tile starts a scanner whose result returns to the host
 * activity. The host can show or hide the update marker through setHasUpdate.
 */
package com.gardevik.gtxl.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.CommonFragmentActivity;
import com.gardevik.gtxl.activity.ContacterActivity;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.MyTasksNewActivity;
import com.gardevik.gtxl.activity.NotifyListActivity;
import com.gardevik.gtxl.activity.ProjectListActivity;
import com.gardevik.gtxl.adaper.ImageViewPagerAdapter;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * 首页
 */

public class HomePageFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Request code passed with the scan intent. The request is started through the activity, not
     * the fragment, so the host activity's onActivityResult receives it.
     */
    public static final int REQUEST_CODE = 105;
    private ImageView mIvHead;
    private View mViewProject;
    private View mViewTask;
    private View mViewNotification;
    private View mViewScan;
    private View mViewContacter;

    private ViewPager mViewPager;
    private ArrayList<ImageView> mImageViews;
    private ImageViewPagerAdapter mAdapter;
    private View mViewService;
    private View mRedPointUpdate;
    private TextView mTvAction;

    private CirclePageIndicator mIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        GECUtil.setStatusBar(getActivity());
        View view = inflater.inflate(R.layout.fragment_home_page, null);
        initViews(view);
        return view;
    }

    private void initViews(View groupView)
    {
        mIvHead = (ImageView) groupView.findViewById(R.id.iv_home_head);
        mViewProject = groupView.findViewById(R.id.layout_project);
        mViewTask = groupView.findViewById(R.id.layout_task);
        mViewNotification = groupView.findViewById(R.id.layout_notification);
        mViewService = groupView.findViewById(R.id.layout_service);
        mViewContacter = groupView.findViewById(R.id.layout_contacter);
        mViewScan = groupView.findViewById(R.id.layout_scan);

        mRedPointUpdate = groupView.findViewById(R.id.red_point_update);

        mViewPager = (ViewPager) groupView.findViewById(R.id.viewpager_home);
        mIndicator = (CirclePageIndicator) groupView.findViewById(R.id.circle_indicator);
        mTvAction = (TextView) groupView.findViewById(R.id.tv_action);

        mIvHead.setOnClickListener(this);
        mViewProject.setOnClickListener(this);
        mViewTask.setOnClickListener(this);
        mViewNotification.setOnClickListener(this);
        mViewService.setOnClickListener(this);
        mViewContacter.setOnClickListener(this);
        mViewScan.setOnClickListener(this);

        // Two fixed local images fill the pager. The indicator draws one dot per adapter page, so
        // each view added here adds a dot.
        mImageViews = new ArrayList<ImageView>();
        ImageView adImageView1 = new ImageView(getActivity());
        adImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
        adImageView1.setImageResource(R.drawable.ad_def);
        mImageViews.add(adImageView1);

        ImageView adImageView2 = new ImageView(getActivity());
        adImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
        adImageView2.setImageResource(R.drawable.ad_def2);
        mImageViews.add(adImageView2);

        mAdapter = new ImageViewPagerAdapter();
        mAdapter.setData(mImageViews);
        mViewPager.setAdapter(mAdapter);
        // Bound after the adapter is set, because the indicator reads the page count from the
        // pager's adapter.
        mIndicator.setViewPager(mViewPager);

        // Both placeholders are configured on the object getBitmapUtils returns before display is
        // called, so this head-image load shows them while loading and on failure.
        GECUtil.getBitmapUtils().configDefaultLoadFailedImage(
                R.drawable.lxicon50x50);
        GECUtil.getBitmapUtils().configDefaultLoadingImage(
                R.drawable.lxicon50x50);
        // The URL ends with the current employee id, so the image fetched depends on which
        // employee is signed in.
        GECUtil.getBitmapUtils().display(
                mIvHead,
                GECConfig.host + GECConfig.downloadHeadUrl
                        + GECUtil.getEmployeeId());
    }

    /**
     * Null checks let the host call this before onCreateView has found the marker. Such an early
     * call does nothing, and nothing replays it once the view exists.
     */
    public void setHasUpdate(boolean has)
    {
        if (has)
        {
            if (mRedPointUpdate != null) mRedPointUpdate.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mRedPointUpdate != null) mRedPointUpdate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The cast requires the host to be FragmentMainActivity; any other host would throw
            // ClassCastException on a head tap.
            case R.id.iv_home_head:
                ((FragmentMainActivity) getActivity()).slideMenu();
                break;
            case R.id.layout_project:
                Intent intent = new Intent(getActivity(), ProjectListActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_task:
                Intent intentTask = new Intent(getActivity(), MyTasksNewActivity.class);
                startActivity(intentTask);

                break;
            case R.id.layout_notification:
                Intent intentNotify = new Intent(getActivity(), NotifyListActivity.class);
                // The notification, scan and contact tiles each log an analytics event before
                // launching. The project, task and service tiles log none.
                MobclickAgent.onEvent(getActivity(),
                        GECConfig.vv_leader_Click_NotifyIcon);
                startActivity(intentNotify);
                break;
            case R.id.layout_scan:
                // Implicit intent identified by an action string plus the default category, so
                // whichever installed activity declares that action answers it. If none does,
                // starting it throws ActivityNotFoundException.
                Intent intentScan = new Intent("com.google.zxing.client.android.GXLSCAN");
                intentScan.addCategory(Intent.CATEGORY_DEFAULT);
                MobclickAgent.onEvent(getActivity(),
                        GECConfig.vv_leader_Click_Scan);
                getActivity().startActivityForResult(intentScan, REQUEST_CODE);

                break;
            case R.id.layout_contacter:
                MobclickAgent.onEvent(getActivity(),
                        GECConfig.vv_leader_Click_Contact);
                Intent intentContacter = new Intent(getActivity(), ContacterActivity.class);
                startActivity(intentContacter);

                break;
            case R.id.layout_service:

                Intent serviceIntent = new Intent(getActivity(), CommonFragmentActivity.class);
                // The type extra is the only data passed; the receiving activity reads it under
                // the key type.
                serviceIntent.putExtra("type", "service");
                getActivity().startActivity(serviceIntent);

                break;
        }
    }

}
