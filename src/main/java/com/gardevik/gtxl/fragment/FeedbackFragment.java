/*
 * Offers four feedback icons and a call button. Each icon logs the same analytics event and posts
 * its own fixed tag string to the suggestion endpoint through doPostSuggestion. The call button
 * logs a separate event and dials servicePhoneNumber. The server's reply arrives asynchronously
 * and is shown as a toast only while the fragment is still attached.
 */
package com.gardevik.gtxl.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener
{

	private ImageView mImageViewBlood;

	private ImageView mImageViewCrazy;

	private ImageView mImageViewNoWord;

	private ImageView mImageViewNice;

	private ImageView mImageViewCall;

	/**
	 * Dialed by the call button with a tel: prefix.
	 */
	private String servicePhoneNumber = "13000000000";

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout parameters set on the root in XML are not
		// applied.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_feedback,
				null);
		mImageViewNice = (ImageView) view.findViewById(R.id.feedback_nice);
		mImageViewNoWord = (ImageView) view.findViewById(R.id.feedback_noword);
		mImageViewCrazy = (ImageView) view.findViewById(R.id.feedback_crazy);
		mImageViewBlood = (ImageView) view.findViewById(R.id.feedback_blood);
		mImageViewCall = (ImageView) view.findViewById(R.id.feedback_call);

		mImageViewCall.setOnClickListener(this);
		mImageViewNice.setOnClickListener(this);
		mImageViewNoWord.setOnClickListener(this);
		mImageViewCrazy.setOnClickListener(this);
		mImageViewBlood.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		// Only the five ids registered in onCreateView reach here; any other id matches no case
		// and does nothing.
		switch (v.getId())
		{
			case R.id.feedback_nice:
				MobclickAgent.onEvent(getActivity(),
						GECConfig.vv_click_Feedback_Submit);
				doPostSuggestion("expresstion_nice");
				break;
			case R.id.feedback_noword:
				MobclickAgent.onEvent(getActivity(),
						GECConfig.vv_click_Feedback_Submit);
				doPostSuggestion("expresstion_noword");
				break;
			case R.id.feedback_crazy:
				MobclickAgent.onEvent(getActivity(),
						GECConfig.vv_click_Feedback_Submit);
				doPostSuggestion("expresstion_crazy");
				break;
			case R.id.feedback_blood:
				MobclickAgent.onEvent(getActivity(),
						GECConfig.vv_click_Feedback_Submit);
				doPostSuggestion("expresstion_blood");
				break;
			case R.id.feedback_call:
				MobclickAgent.onEvent(getActivity(),
						GECConfig.vv_click_Feedback_Call);
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + servicePhoneNumber));
				startActivity(intent);
				break;
		}

	}

	/**
	 * Sends content as a form POST to GECConfig.host plus usersuggestion, with the auth headers
	 * GECUtil adds to the params. The text is prefixed by the app version, so with a version of
	 * 2.0 and the tag expresstion_nice the content field reads 2.0: expresstion_nice.
	 */
	private void doPostSuggestion(String content)
	{
		HttpUtils httpUtils = GECUtil.getHttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("employeeId", GECUtil.getEmployeeId());
		params.addBodyParameter("moduleId", "5");
		params.addBodyParameter("content", GECUtil.getCurrentVersion(getActivity()) + ": " + content);
		params.addBodyParameter("platform", "mobile");
		// Headers are added after the body fields, on the same params object that send uses.
		GECUtil.addHttpAuthHeaders(getActivity(), params);
		httpUtils.send(HttpRequest.HttpMethod.POST, GECConfig.host
				+ GECConfig.usersuggestion, params, new RequestCallBack<String>()
		{

			@Override
			public void onFailure(HttpException exception, String msg)
			{
				// Runs on the UI thread; if the fragment has detached by then, getActivity() is
				// null and there is no screen left to tell.
				if (getActivity() == null)
				{
					return;
				}
				Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				// Same detach guard as onFailure, since both toasts need a live activity.
				if (getActivity() == null)
				{
					return;
				}
				String result = responseInfo.result;
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					// getBoolean throws JSONException when success is missing or not a boolean,
					// and the constructor throws it for text that is not JSON. That case is only
					// logged, so the user sees no toast at all.
					boolean status = jsonObject.getBoolean("success");
					if (status)
					{
						Toast.makeText(getActivity(), "反馈成功，非常感谢您的建议！",
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), "反馈失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

}
