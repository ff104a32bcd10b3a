/*
 * Shows a task's review step: on creation it loads the task's check items or its review file from
 * the server on a background thread, and mHandler then points the single ListView at the
 * check-item adapter or the attachment adapter. The load also sets isCheckFile, which later
 * decides whether the OK button uploads the local copy of the review file or posts the check items
 * back. Worker threads fill checkItems and attachments before posting a message, so the handler
 * reads the lists only after they are complete. setTask must be called before the view is created,
 * because the load thread reads mTask straight away.
 */
package com.gardevik.gtxl.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.ResultFileActivity;
import com.gardevik.gtxl.adaper.CheckItemAdapter;
import com.gardevik.gtxl.adaper.TaskDetailAttatchmentListAdaper;
import com.gardevik.gtxl.model.Attatchment;
import com.gardevik.gtxl.model.CheckItem;
import com.gardevik.gtxl.model.Task;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's API-level check is silenced for the whole class; both dialog builders check SDK_INT
 * themselves before using the themed constructor.
 */
@SuppressLint("NewApi")
public class CheckItemFragment extends BaseFragment implements View.OnClickListener
{
	private ListView mListView;
	private Task mTask;
	private ArrayList<CheckItem> checkItems;
	private ArrayList<Attatchment> attachments;
	private CheckItemAdapter mCheckItemAdapter;
	private TaskDetailAttatchmentListAdaper attatchmentListAdaper;
	private TextView mTvOk;
	private TextView mTvCancel;
	private EditText mEtRecomment;

	/**
	 * Progress dialog shared by the load, submit and upload paths; each operation replaces the
	 * reference, and each result branch dismisses it if it is still showing.
	 */
	ProgressDialog mDialog;
	/**
	 * Written by the load thread: true when the response gave an attachment, false otherwise.
	 * onClick reads it to choose between upload and submit, and it stays false until a load
	 * succeeds.
	 */
	boolean isCheckFile = false;
	/**
	 * Message codes that the worker threads post to mHandler, one success and one failure code for
	 * each operation.
	 */
	public static final int GET_CHECK_ITEM_SUCCESS = 1;
	public static final int GET_CHECK_ITME_FAIL = 2;
	public static final int SEND_CHECK_ITEM_SUCCESS = 3;
	public static final int SEND_CHECK_ITEM_FAIL = 4;
	public static final int GET_CHECK_FILE_SUCCESS = 5;
	public static final int GET_CHECK_FILE_FAIL = 6;

	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs the
	 * fragment, so all of these UI updates run there rather than on the worker threads.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case GET_CHECK_ITEM_SUCCESS:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				// Check-item mode shows the list read-only: the click listener is cleared so that
				// a listener left over from file mode cannot fire.
				mEtRecomment.setVisibility(View.GONE);
				mCheckItemAdapter.setData(checkItems);
				mListView.setAdapter(mCheckItemAdapter);
				mListView.setOnItemClickListener(null);
				mCheckItemAdapter.notifyDataSetChanged();
				GECUtil.setListViewHeightBasedOnChildren(mListView);
				break;
			case GET_CHECK_ITME_FAIL:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				Toast.makeText(getActivity(), "获取审查项失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_CHECK_FILE_FAIL:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				Toast.makeText(getActivity(), "获取审查项失败", Toast.LENGTH_SHORT).show();
				break;
			case GET_CHECK_FILE_SUCCESS:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				attatchmentListAdaper.setAttatchments(attachments);
				mListView.setAdapter(attatchmentListAdaper);
				attatchmentListAdaper.notifyDataSetChanged();
				// File mode: tapping an attachment opens its local copy if one exists, and
				// otherwise offers to download it to the same path.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Attatchment attatchment = (Attatchment) parent.getItemAtPosition(position);
						String folderString = Environment.getExternalStorageDirectory().getAbsolutePath()
								+ "/vv/" + mTask.getProjectName() + "/资料/";
						File folder = new File(folderString);
						String pathString = folderString + attatchment.getFileName();
						File file = new File(pathString);
						File root = new File(Environment.getExternalStorageDirectory(), "vv");
						// Example: a project name of "../../x" resolves outside <storage>/vv, so
						// isInsideFolder(root, folder) is false and the tap does nothing.
						if (!isInsideFolder(root, folder) || !isInsideFolder(folder, file))
						{
							return;
						}
						if (!folder.exists())
						{
							// The folder is created before the existence check so that a download
							// started from the dialog has its parent directory.
							folder.mkdirs();
						}
						if (file.exists())
						{
							GECUtil.openFile(getActivity(), file);
							MobclickAgent.onEvent(getActivity(), GECConfig.vv_check_file_open);
						}
						else
						{
							// The download URL ends with the file id, and the file is saved at
							// pathString, so the next tap on the same item finds it and opens it.
							showIfDownloadDialog(GECConfig.host + GECConfig.downloadFile + attatchment.getFileId(),
									pathString);
						}
					}
				});
				GECUtil.setListViewHeightBasedOnChildren(mListView);
				break;
			case SEND_CHECK_ITEM_SUCCESS:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				Toast.makeText(getActivity(), "提交审核项成功", Toast.LENGTH_SHORT).show();
				// Only a successful submit closes the hosting activity; on failure the screen
				// stays open so the user can try again.
				getActivity().finish();
				break;
			case SEND_CHECK_ITEM_FAIL:
				if (null != mDialog && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				Toast.makeText(getActivity(), "提交审核项失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_check_item_list, null);
		mListView = (ListView) view.findViewById(R.id.listview_check);
		mTvOk = (TextView) view.findViewById(R.id.tv_check_ok);
		mTvCancel = (TextView) view.findViewById(R.id.tv_check_cancel);
		mEtRecomment = (EditText) view.findViewById(R.id.et_recomment);
		mEtRecomment.setVisibility(View.GONE);
		mTvOk.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);
		// Empty lists and both adapters are set up before the load starts, so the list already has
		// an adapter while the request runs.
		checkItems = new ArrayList<CheckItem>();
		mCheckItemAdapter = new CheckItemAdapter();
		mCheckItemAdapter.setData(checkItems);
		mCheckItemAdapter.setContext(getActivity());
		attachments = new ArrayList<Attatchment>();
		attatchmentListAdaper = new TaskDetailAttatchmentListAdaper();
		attatchmentListAdaper.setAttatchments(attachments);
		attatchmentListAdaper.setContext(getActivity());
		mListView.setAdapter(mCheckItemAdapter);
		// The load thread fills new lists; GET_CHECK_ITEM_SUCCESS hands the loaded one to the
		// adapter and refreshes.
		getCheckItems();
		return view;
	}

	private void getCheckItems()
	{
		// The dialog is shown before the thread starts. Every outcome of the thread posts a
		// message whose branch dismisses it.
		mDialog = ProgressDialog.show(getActivity(), "请稍候", "数据加载中");
		new Thread()
		{
			@Override
			public void run()
			{
				// Query parameters for the GET request; taskType is turned into a string by
				// concatenating it with an empty string.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("employeeId", GECUtil.getEmployeeId(getActivity()));
				params.put("accessToken", GECUtil.getToken(getActivity()));
				params.put("taskType", mTask.getTaskType() + "");
				params.put("accessType", GECConfig.accessType);
				params.put("stageId", mTask.getStageId());
				params.put("customerId", GECUtil.getCustomerId(getActivity()));
				params.put("projectId", mTask.getProjectId());
				try
				{
					HttpResponse response = HTTPUtil.doGetRequest(getActivity(), GECConfig.JDKHost
							+ GECConfig.getCheckItems, params);
					String string = HTTPUtil.getStringFromRespones(response);
					JSONObject json = new JSONObject(string);
					// Both lists start empty before parsing, so a response with success but
					// neither key ends in check-item mode with an empty list. They are new lists:
					// the shown adapter's list is not changed off the main thread, and the success
					// message hands the new one over.
					checkItems = new ArrayList<CheckItem>();
					attachments = new ArrayList<Attatchment>();
					// getBoolean throws JSONException when "success" is missing, which lands in
					// the failure branch below.
					if (json.getBoolean("success"))
					{
						if (!json.getJSONObject("data").isNull("passItems"))
						{
							doParsePassItems(json.getJSONObject("data").getJSONArray("passItems"));
						}
						if (!json.getJSONObject("data").isNull("itemFile"))
						{
							doParseCheckFiles(json.getJSONObject("data").getJSONObject("itemFile"));
						}
						// The attachment takes priority: if the response holds both passItems and
						// itemFile, file mode wins and the parsed check items are not shown.
						if (attachments.size() > 0)
						{
							isCheckFile = true;
							mHandler.sendEmptyMessage(GET_CHECK_FILE_SUCCESS);
						}
						else
						{
							isCheckFile = false;
							mHandler.sendEmptyMessage(GET_CHECK_ITEM_SUCCESS);
						}
					}
					else
					{
						mHandler.sendEmptyMessage(GET_CHECK_ITME_FAIL);
					}
				}
				catch (JSONException e)
				{
					// Parse, state and I/O failures all post the same failure code, so the
					// progress dialog is dismissed whatever goes wrong.
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_CHECK_ITME_FAIL);
				}
				catch (IllegalStateException e)
				{
					mHandler.sendEmptyMessage(GET_CHECK_ITME_FAIL);
					e.printStackTrace();
				}
				catch (IOException e)
				{
					mHandler.sendEmptyMessage(GET_CHECK_ITME_FAIL);
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Fills checkItems from the passItems array, one CheckItem per element with id, name and the
	 * "itemReson" value. Every item is marked passed (isPass 1) because it comes from that array.
	 * Example: a two-element array gives two items, both with isPass 1.
	 */
	private void doParsePassItems(JSONArray array) throws JSONException
	{
		if (checkItems == null)
		{
			checkItems = new ArrayList<CheckItem>();
		}
		else
		{
			checkItems.clear();
		}
		// A null or empty array leaves checkItems as an empty list.
		if (array == null || array.length() == 0)
			return;
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject jsonObject = array.getJSONObject(i);
			CheckItem item = new CheckItem();
			item.setId(GECUtil.getJsonStringSafe(jsonObject, "id"));
			item.setName(GECUtil.getJsonStringSafe(jsonObject, "name"));
			item.setItemReason(GECUtil.getJsonStringSafe(jsonObject, "itemReson"));
			item.setIsPass(1);
			checkItems.add(item);
		}
	}

	/**
	 * Returns true only when file's canonical path lies strictly below base. Canonicalisation
	 * resolves ".." and symbolic links first, and an IOException during resolution counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			// The appended separator stops a sibling name from matching as a prefix. Example: base
			// /s/vv and file /s/vvx/a gives "/s/vvx/a".startsWith("/s/vv/"), which is false. base
			// compared with itself is false as well.
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Asks for confirmation before downloading. The positive button logs an analytics event and
	 * hands url and localPath to GECUtil.doDownloadFile; the negative button only closes the
	 * dialog.
	 */
	private void showIfDownloadDialog(final String url, final String localPath)
	{
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			builder = new AlertDialog.Builder(getActivity());
		}
		builder.setTitle("注意");
		builder.setMessage("要打开当前文件需要先联网下载，确定要下载吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MobclickAgent.onEvent(getActivity(), GECConfig.vv_check_file_download);
				GECUtil.doDownloadFile(url, localPath, getActivity());
			}

		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder.create().show();
	}

	/**
	 * itemFile is a single object, so attachments holds at most one entry after this runs. The
	 * server "id" fills both id and fileId, and fileId is what the download URL and the upload
	 * call use.
	 */
	private void doParseCheckFiles(JSONObject json) throws JSONException
	{
		if (attachments == null)
		{
			attachments = new ArrayList<Attatchment>();
		}
		else
		{
			attachments.clear();
		}
		// A null object leaves attachments empty, which keeps the fragment in check-item mode.
		if (json == null)
		{
			return;
		}
		Attatchment attatchment = new Attatchment();
		attatchment.setId(GECUtil.getJsonStringSafe(json, "id"));
		attatchment.setFileName(GECUtil.getJsonStringSafe(json, "fileName"));
		attatchment.setFileType(GECUtil.getJsonStringSafe(json, "fileType"));
		attatchment.setFileSize(GECUtil.getJsonStringSafe(json, "fileSize"));
		attatchment.setFileId(GECUtil.getJsonStringSafe(json, "id"));
		attatchment.setFolderId(GECUtil.getJsonStringSafe(json, "folderId"));
		attatchment.setCreatorId(GECUtil.getJsonStringSafe(json, "creatorId"));
		attatchment.setCreateEmployeeName(GECUtil.getJsonStringSafe(json, "createEmployeeName"));
		attatchment.setCreated(GECUtil.getJsonStringSafe(json, "created"));
		attatchment.setUpdated(GECUtil.getJsonStringSafe(json, "updated"));
		attachments.add(attatchment);
	}

	/**
	 * Posts the task details and the loaded checkItems as a JSON body, built by
	 * HTTPUtil.doChangeParamsToJsonString, and reports the outcome through the SEND_CHECK_ITEM
	 * codes.
	 */
	private void sendCheckItems()
	{
		MobclickAgent.onEvent(getActivity(), GECConfig.vv_check_item_submit);
		mDialog = ProgressDialog.show(getActivity(), "请稍候", "数据加载中");
		new Thread()
		{
			public void run()
			{
				try
				{
					HashMap<String, Object> paramsHashMap = new HashMap<String, Object>();
					paramsHashMap.put("accessType", GECConfig.accessType);
					paramsHashMap.put("accessToken", GECUtil.getToken(getActivity()));
					paramsHashMap.put("employeeId", GECUtil.getEmployeeId(getActivity()));
					paramsHashMap.put("projectId", mTask.getProjectId());
					paramsHashMap.put("customerId", GECUtil.getCustomerId(getActivity()));
					paramsHashMap.put("passItems", checkItems);
					paramsHashMap.put("taskId", mTask.getId());
					paramsHashMap.put("taskName", mTask.getContent());
					paramsHashMap.put("involvedMembers", mTask.getInvolvedMembers());
					paramsHashMap.put("executorName", mTask.getExecutorName());
					paramsHashMap.put("execturId", mTask.getExecutorId());
					paramsHashMap.put("distributionName", mTask.getDistributionName());
					paramsHashMap.put("distributionId", mTask.getDistributionId());
					String stringParams = HTTPUtil.doChangeParamsToJsonString(paramsHashMap);
					HttpResponse response = HTTPUtil.doPostRequstContent(getActivity(), GECConfig.JDKHost
							+ GECConfig.sendCheckItems, stringParams);
					String string = HTTPUtil.getStringFromRespones(response);
					JSONObject json = new JSONObject(string);
					if (json.getBoolean("success"))
					{
						mHandler.sendEmptyMessage(SEND_CHECK_ITEM_SUCCESS);
					}
					else
					{
						mHandler.sendEmptyMessage(SEND_CHECK_ITEM_FAIL);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(SEND_CHECK_ITEM_FAIL);
				}
				catch (ClientProtocolException e)
				{
					mHandler.sendEmptyMessage(SEND_CHECK_ITEM_FAIL);
					e.printStackTrace();
				}
				catch (IOException e)
				{						
					mHandler.sendEmptyMessage(SEND_CHECK_ITEM_FAIL);
					e.printStackTrace();
				}

			}
		}.start();
	}
	/**
	 * Must be called before onCreateView, because getCheckItems reads mTask on its thread as soon
	 * as the view is built.
	 */
	public void setTask(Task task)
	{
		this.mTask = task;
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_check_ok:
			// isCheckFile is true only after a load that produced an attachment; otherwise OK
			// submits the check items.
			if (isCheckFile)
			{
				showIfUploadDialog();
			}
			else
			{
				sendCheckItems();
			}
			break;
		case R.id.tv_check_cancel:
			getActivity().finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Uploads the local copy of the review file from the same path the download uses, passing the
	 * attachment's folder id, creator id and file id along with the project and customer ids.
	 */
	private void showIfUploadDialog()
	{
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			builder = new AlertDialog.Builder(getActivity());
		}
		builder.setTitle("注意");
		builder.setMessage("确定要将当前文件上传吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MobclickAgent.onEvent(getActivity(), GECConfig.vv_check_file_submit);
				// Reaching this dialog requires isCheckFile, which is set only when attachments is
				// non-empty, so index 0 exists.
				Attatchment attatchment = attachments.get(0);
				String folderString = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/vv/" + mTask.getProjectName() + "/资料/";
				String pathString = folderString + attatchment.getFileName();
				File root = new File(Environment.getExternalStorageDirectory(), "vv");
				File folder = new File(folderString);
				// Same containment checks as the download path; if they fail, the dialog closes
				// without starting an upload.
				if (!isInsideFolder(root, folder) || !isInsideFolder(folder, new File(pathString)))
				{
					return;
				}
				// The upload listener callbacks dismiss this dialog, and an encoding failure
				// dismisses it in the catch block.
				mDialog = ProgressDialog.show(getActivity(), "请稍候", "文件正在上传");
				try
				{
					GECUtil.doUploadFile(getActivity(), pathString,
							GECUtil.getCustomerId(getActivity()), attatchment.getFolderId(), mTask.getProjectId(),
							attatchment.getCreatorId(), 2, attatchment.getFileId(), new ResultFileActivity.UploadFileListener()
							{
								@Override
								public void uploadSuccess(String result)
								{
									mDialog.dismiss();
									Toast.makeText(getActivity(), "文件更新成功", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void uploadFail(String result)
								{
									mDialog.dismiss();
									Toast.makeText(getActivity(), "文件更新失败", Toast.LENGTH_SHORT).show();
								}
							});
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					mDialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.create().show();
	}

}
