/*
 * Settings screen showing the app version, a switch for the prompt shown when dialing, an update
 * check and logout. onCreateView wires the views and colors the update label from GECUtil's stored
 * update state. Tapping the label starts GECUtil.doCheckUpdate with mHandler, whose CHECKED_UPDATE
 * reply stores the new version and download URL and then builds and shows the update dialog. The
 * dialog's two buttons are routed back through the same onClick. The switch state lives in the
 * ImageButton's tag and is saved through GECUtil.setShowCall. Logout clears the saved user and
 * token preferences and the head-image cache, closes the tracked activities and opens the login
 * screen.
 */
package com.gardevik.gtxl.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.gtxl.R;
import com.gardevik.gtxl.activity.FragmentMainActivity;
import com.gardevik.gtxl.activity.LoginActivity;
import com.gardevik.gtxl.util.ActivityUtil;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton mImageButtonShowCall;// 拨号时显示提示的ImageButton
    private TextView mTextViewUpdate; // 检查更新
    private TextView mTextViewLogout; // 退出登录
    private TextView mTextViewVersion; // 版本号

    // 升级对话框相关
    private TextView mTvVersionCode;
    private TextView mTvUpdateNow;
    private TextView mTvLookMore;
    /**
     * Empty until a CHECKED_UPDATE reply fills it in doProcessUpdateInfo. It is read when the
     * dialog views are set up.
     */
    private String mNewVersion = "";
    private Dialog mUpdateDialog;
    private String mDownloadUrl = "";
    /**
     * Page opened by the dialog's "look more" button.
     */
    private String mAppInfoUrl = "https://fir.im/y7uv";// 应用信息页的地址

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_settings, null);

        mImageButtonShowCall = (ImageButton) view
                .findViewById(R.id.imagebutton_showwhencall);

        mTextViewUpdate = (TextView) view.findViewById(R.id.textview_ifisnewst);

        mTextViewLogout = (TextView) view.findViewById(R.id.textview_logout);

        //拼装版本号
        mTextViewVersion = (TextView) view.findViewById(R.id.tv_version);

        // 实现监听
        mTextViewLogout.setOnClickListener(this);
        mTextViewVersion.setText("版本号：" + GECUtil.getCurrentVersion(getActivity()));//字符串格式
        initShowCallView();// 初始化拨号时是否显示

        //判断显示的升级界面
        if (GECUtil.ifNeedUpdate(getActivity()) || GECUtil.ifNeedUpdateFromVip(getActivity())) {
            mTextViewUpdate.setText("发现新版本！");
            mTextViewUpdate.setTextColor(getResources().getColor(R.color.red));
            mTextViewUpdate.setClickable(true);

            mTextViewUpdate.setOnClickListener(this);
        } else {
            mTextViewUpdate.setText("已是最新版本");
            mTextViewUpdate.setTextColor(getResources().getColor(R.color.lightgray));
            mTextViewUpdate.setClickable(true);

            mTextViewUpdate.setOnClickListener(this);

        }


        return view;
    }

    /**
     * 初始化拨号时是否显示
     */
    private void initShowCallView() {
        boolean isShowCall = GECUtil.getShowCall(getActivity());
        // The tag mirrors the stored preference and is set before the listener is attached,
        // because doChangeShowCall reads the tag to decide which way to switch.
        if (isShowCall) {
            mImageButtonShowCall.setImageResource(R.drawable.dakai);// 打开按钮
            mImageButtonShowCall.setTag(true);
        } else {
            mImageButtonShowCall.setImageResource(R.drawable.guanbi);// 关闭按钮
            mImageButtonShowCall.setTag(false);
        }

        // 设置监听
        mImageButtonShowCall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These IDs belong to the update dialog's layout. They only reach this method after
            // initDialogViews has attached the listeners, and by then mUpdateDialog exists.
            case R.id.tv_update_now:
                openUrl(mDownloadUrl);
                mUpdateDialog.dismiss();
                break;
            case R.id.tv_look_more:
                openUrl(mAppInfoUrl);
                mUpdateDialog.dismiss();
                break;

            case R.id.imagebutton_showwhencall:// 控制拨号时是否显示
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_switch_ShowCall_Show);
                doChangeShowCall();
                break;

            case R.id.textview_ifisnewst:// 检查更新
                // Each tap runs the app's own server check, whose reply goes to mHandler, and also
                // a forced check through the update library with auto popup on.
                checkUpdateFromVip();
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_click_CheckUpdate);
                UmengUpdateAgent.setUpdateAutoPopup(true);// 自动弹出升级提示
                UmengUpdateAgent.forceUpdate(getActivity());// 强制更新
                break;

            case R.id.textview_logout:// 退出登录
                MobclickAgent.onEvent(getActivity(), GECConfig.vv_logout);
                doLogout();
                break;

            default:
                break;
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent();
        // This string is the value of Intent.ACTION_VIEW, so the system picks an app, such as a
        // browser, to open the URL.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        getActivity().startActivity(intent);
    }


    /**
     * 进行检查更新
     */
    private void checkUpdateFromVip() {
        // Without a network nothing is sent and no message or toast follows.
        if (GECUtil.isNetworkAvailable(getActivity())) {// 判断网络是否可用
            GECUtil.doCheckUpdate(getActivity(), mHandler);
        }
    }


    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The screen was left before the reply came: there is nothing to show it on.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case FragmentMainActivity.CHECKED_UPDATE: // 【获取更新信息成功】有更新
                    // The update info must be stored before the dialog is built, because
                    // initDialogViews copies mNewVersion into the dialog.
                    doProcessUpdateInfo(msg);
                    showUpdateDialog();

                    break;
                case FragmentMainActivity.UNCHECKED_UPDATE: // 已是最新版本
                    Toast.makeText(getActivity(), "已是最新版本", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 处理从vip获得的更新信息
     */
    private void doProcessUpdateInfo(Message msg) {
        Bundle data = msg.getData();
        // 保存新版本的版本号
        mNewVersion = data.getString("newVersion");
        // 保存新版本的下载链接
        mDownloadUrl = data.getString("downloadUrl");
    }


    /**
     * 显示升级对话框
     */
    private void showUpdateDialog() {
        initUpdateDialog();
        mUpdateDialog.show();
    }


    private void initUpdateDialog() {
        // A fresh layout is inflated on every call, while the Dialog object is created once and
        // reused. The view fields then point to the newest layout.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update_infor, null);
        if (mUpdateDialog == null) {
            mUpdateDialog = new Dialog(getActivity(), R.style.NoBackgroundDialog);
            mUpdateDialog.setCancelable(true);
        }
        mUpdateDialog.setContentView(view);
        initDialogViews(view);
    }

    /**
     * 初始化对话框视图的控件
     */
    private void initDialogViews(View mViewLayout) {
        mTvVersionCode = (TextView) mViewLayout.findViewById(R.id.tv_version_code);
        mTvUpdateNow = (TextView) mViewLayout.findViewById(R.id.tv_update_now);
        mTvLookMore = (TextView) mViewLayout.findViewById(R.id.tv_look_more);
        mTvVersionCode.setText(mNewVersion);
        mTvLookMore.setOnClickListener(this);
        mTvUpdateNow.setOnClickListener(this);
    }


    /**
     * 清除保存的更新信息
     */
    private void clearUpdateInfo() {
        // Clears the whole updateData preference file, not single keys.
        SharedPreferences sp = getActivity().getSharedPreferences("updateData",
                getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }


    /**
     * 用户退出登录
     */
    private void doLogout() {
        // 清除SharedPreferences中的user
        SharedPreferences sp = getActivity().getSharedPreferences("userInfo",
                getActivity().MODE_PRIVATE);
        // commit() writes synchronously, so the user and token data are gone before the login
        // screen starts.
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        sp = getActivity()
                .getSharedPreferences("token", getActivity().MODE_PRIVATE);
        editor = sp.edit();
        editor.clear();
        editor.commit();
        // 清除缓存
        GECUtil.getBitmapUtils().clearCache(
                GECConfig.host + GECConfig.downloadHeadUrl + GECUtil.getEmployeeId());

        // 关闭之前的所有活动
        ActivityUtil.getActivityUtil().clearAllActivity();

        // 返回登录活动
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();

    }

    /**
     * 进行拨号时是否显示
     */
    private void doChangeShowCall() {
        // The tag holds a Boolean set in initShowCallView; the cast unboxes it. The icon, tag and
        // stored setting are flipped together so they stay in step.
        if ((boolean) mImageButtonShowCall.getTag()) {
            mImageButtonShowCall.setImageResource(R.drawable.guanbi);
            mImageButtonShowCall.setTag(false);
            GECUtil.setShowCall(false);// 设置为拨打时不显示提示框
        } else {
            mImageButtonShowCall.setImageResource(R.drawable.dakai);
            mImageButtonShowCall.setTag(true);
            GECUtil.setShowCall(true);// 设置为拨打时显示提示框
        }
    }

}
