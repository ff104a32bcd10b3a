/*
 * Shows a list of Contacter entries and, when one is tapped, opens a popup of actions for that
 * person: call, text, or view their projects. onCreateView inflates the layout, builds the popup
 * once and wires an adapter over an initially empty list; the host supplies rows later through
 * changeDate. A tap stores the chosen entry in mSelectedContacter, which the DialogClickListener
 * methods read when a popup button is pressed, so a tap must come before any button action.
 */
package com.gardevik.gtxl.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.CheckContacterProjectActivity;
import com.gardevik.gtxl.adaper.ContacterListAdapter;
import com.gardevik.gtxl.model.Contacter;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.views.ProcessContacterPopDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ContacterListFragment extends BaseFragment
{
    private ListView mListView;
    private ArrayList<Contacter> mContacters;
    private ContacterListAdapter mAdapter;
    /**
     * Set by each item tap and read by the popup's button handlers; it stays null until the first
     * tap.
     */
    private Contacter mSelectedContacter;
    private ProcessContacterPopDialog mPopDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_contacterlist, container, false);
        mListView = (ListView) view.findViewById(R.id.listview_contacters);
        mPopDialog = new ProcessContacterPopDialog(getActivity());
        initListView();
        return view;
    }

    private void initListView()
    {
        // The adapter starts on an empty list, so the screen shows no rows until changeDate
        // supplies data.
        mContacters = new ArrayList<Contacter>();
        mAdapter = new ContacterListAdapter();
        mAdapter.setContext(getActivity());
        mAdapter.setDate(mContacters);
        mListView.setAdapter(mAdapter);
        setListViewItemClickListener();
    }

    private void setListViewItemClickListener()
    {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Stored before the popup opens so that DialogClickListener acts on this row, not
                // on one from an earlier tap.
                mSelectedContacter = (Contacter) mAdapter.getItem(position);
                showPopDialog(view);
            }
        });
    }

    /**
     * Swaps in a new list and redraws. It relies on mAdapter, so it must only be called after
     * onCreateView has run.
     */
    public void changeDate(ArrayList<Contacter> data)
    {
        mContacters = data;
        mAdapter.setDate(mContacters);
        mAdapter.notifyDataSetChanged();
    }

    private void showPopDialog(View v)
    {

        // A fresh listener is attached on every show. It keeps no state of its own and reads
        // mSelectedContacter when a button is pressed.
        mPopDialog.setOnDialogClickListener(new DialogClickListener());
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Anchor the dialog's bottom edge at the top of the tapped item
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        // With bottom gravity, y is the gap above the screen's bottom edge. On a 1920-pixel-high
        // display with the item's top at 800, y is 1120, so the dialog's lower edge sits at 800.
        params.y = display.getHeight() - location[1];

        mPopDialog.getWindow().setAttributes(params);
        mPopDialog.setCanceledOnTouchOutside(true);
        mPopDialog.show();
    }

    public class DialogClickListener implements ProcessContacterPopDialog.IOnDialogClickListener
    {
        @Override
        public void onCallClick()
        {
            // Only the analytics event name depends on canViewProject; the call that follows is
            // the same either way.
            if (GECUtil.canViewProject())
            {
                MobclickAgent.onEvent(
                        getActivity(),
                        GECConfig.vv_leader_Click_Item_Contacter);
            }
            else
            {
                MobclickAgent.onEvent(
                        getActivity(),
                        GECConfig.vv_worker_Click_Item_Contacter);
            }
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + mSelectedContacter.getPhone()));
            startActivity(intent);
        }

        @Override
        public void onSendMSGClick()
        {
            // The smsto scheme opens a message composer addressed to the number; nothing is sent
            // from here.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                    + mSelectedContacter.getPhone()));
            startActivity(intent);
        }

        @Override
        public void onCheckProjectClick()
        {
            Intent intent = new Intent(getActivity(), CheckContacterProjectActivity.class);
            // The receiving activity reads the person under the key contacter; isDepartment is
            // always false from this screen.
            intent.putExtra("contacter",mSelectedContacter );
            intent.putExtra("isDepartment", false);
            startActivity(intent);
        }
	    
	}
	

}
