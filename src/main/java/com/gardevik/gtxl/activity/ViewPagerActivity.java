/*
 * Inflates the three guide pages, hands them to ImageViewPagerAdapter, and keeps the three dot
 * images in step with the selected page through showDot. The click listener is set only on the
 * third page's start button. It stores the first-run flag before it leaves for MainActivity.
 */
package com.gardevik.gtxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.adaper.ImageViewPagerAdapter;
import com.gardevik.gtxl.util.GECUtil;

import java.util.ArrayList;

/**
 * First-run guide: three pages (view1-view3) with a dot per page. The start button on the last
 * page marks the first run done (prefs "others", "isFirstRun" = false, read by GECUtil.isFirstRun)
 * and opens MainActivity.
 */
public class ViewPagerActivity extends Activity implements View.OnClickListener {

	/**
	 * There is one dot per page, in page order, because showDot uses the page position as the dot
	 * index.
	 */
	private ImageView[] mDots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GECUtil.setStatusBar(this);
		setContentView(R.layout.activity_viewpager);

		LayoutInflater inflater = getLayoutInflater();
		ArrayList<View> pages = new ArrayList<View>();
		pages.add(inflater.inflate(R.layout.view1, null));
		pages.add(inflater.inflate(R.layout.view2, null));
		pages.add(inflater.inflate(R.layout.view3, null));
		// startBtn is looked up in the inflated third page, not in the activity layout, so it has
		// to be found before the page is attached.
		pages.get(2).findViewById(R.id.startBtn).setOnClickListener(this);

		mDots = new ImageView[] { (ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1), (ImageView) findViewById(R.id.page2) };

		ImageViewPagerAdapter adapter = new ImageViewPagerAdapter();
		adapter.setData(pages);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// The page listener fires only on a change, so the dot for the first page is set here.
		showDot(0);
	}

	private void showDot(int position) {
		for (int i = 0; i < mDots.length; i++) {
			mDots[i].setImageResource(i == position ? R.drawable.page_now : R.drawable.page);
		}
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor = getSharedPreferences("others", MODE_PRIVATE).edit();
		editor.putBoolean("isFirstRun", false);
		// commit writes synchronously, so the flag is on disk before MainActivity starts.
		editor.commit();
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the guide from the back stack, so back from MainActivity does not
		// return here.
		finish();
	}
}
