/*
 * Shows the user's assigned service contact (photo, name, phone) and lets the user send that
 * contact a flower, with a waiting period between flowers. onCreateView hides the flower area,
 * shows a progress dialog and calls getServiceUserInformation, which runs the request on a new
 * thread, fills the data fields from the JSON reply and posts a message code to mHandler. mHandler
 * then updates the views on the main thread. A tap on the ripple view starts sendFlover the same
 * way, and its reply updates flowerNumber and nextSendTime before mHandler refreshes the count and
 * the "+1" hint. The worker threads and the handler share these fields, and each success message
 * is posted only after the thread has written them.
 */
package com.gardevik.gtxl.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;
import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务小秘书Fragment=======【送鲜花功能】
 */
public class ServiceUserFragment extends BaseFragment implements View.OnClickListener {

    // 控件
    private RippleView mRippleSendFlower; // 下界面送花波纹控件
    private TextView mTvFlowerNumbers; // 累计花朵数TextView
    private CircleImageView mHeadView;// 秘书头像
    private TextView mTvServiceUserName;// 秘书名
    private TextView mTvPhoneNumber;// 电话号码
    /**
     * Starts GONE in onCreateView and is made visible only when the info reply carries a nonzero
     * timeInterval.
     */
    private FrameLayout mFrameSendFlower;
    /**
     * The "+1" hint, set from isCouldSendFlower(); it uses INVISIBLE rather than GONE, so it keeps
     * its space in the layout when hidden.
     */
    private TextView mTvJia1;

    /**
     * Values of msg.what that the worker threads send to mHandler. The two *_FAIL codes are also
     * sent when a network or JSON exception is caught, so the progress dialog is still dismissed
     * in those cases.
     */
    private final int GET_SERVICE_INFO_SUCCESS = 0; // 获取用户信息成功
    private final int GET_SERVICE_INFO_FAIL = 1;    // 获取用户信息失败
    private final int SEND_FLOWER_SUCCESS = 2; // 送花成功
    private final int SEND_FLOWER_FAIL = 3;    // 送花失败

    // 数据
    private String employeeId; // 企业员工ID
    private String customerId; // 大客户ID
    private String serviceUserEmployeeId; // 客服小秘书ID
    private String phone; // 客服小秘书号码
    private String name; // 客服小秘书名字
    private int flowerNumber; // 累计接收的鲜花数量
    /**
     * Epoch milliseconds, since it is passed to new Date(long). A value of 0 means the server sent
     * no limit, and isCouldSendFlower treats 0 as "may send now".
     */
    private long nextSendTime = 0;  // 下一次可送花时间
    /**
     * Only compared with 0. A null value in the reply is stored as 0, which keeps the flower area
     * hidden.
     */
    private long timeInterval = 0; // 距离上次送花时间间隔
    private long lastSendTime = 0; // 上次送花时间
    private String vipType;//用户类型

    // 对话框
    private ProgressDialog mDialog;

    /**
     * Created on the main thread, so UI updates posted from the request threads run here. Every
     * case dismisses mDialog first, so the spinner never outlives a result. A result that comes
     * after the screen was left is ignored, since its dialog and views are gone.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case GET_SERVICE_INFO_SUCCESS:// 【获取用户信息成功】
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // With timeInterval at 0 the flower area and ripple stay GONE, so the user has
                    // nothing to tap and sendFlover cannot start.
                    if (timeInterval != 0) {// 数据库中有【上次送花时间】记录
                        mFrameSendFlower.setVisibility(View.VISIBLE);
                        mRippleSendFlower.setVisibility(View.VISIBLE);
                        // Concatenating with "" turns the count into a String.
                        // TextView.setText(int) would treat the int as a resource ID instead.
                        mTvFlowerNumbers.setText("" + flowerNumber);// 显示花朵数目
                    }
                    // 能否送花提示：+1
                    if (isCouldSendFlower()) {
                        mTvJia1.setVisibility(View.VISIBLE);
                    } else {
                        mTvJia1.setVisibility(View.INVISIBLE);
                    }
                    // 设置头像
                    GECUtil.getBitmapUtils().configDefaultLoadFailedImage(R.drawable.lxicon50x50);
                    GECUtil.getBitmapUtils().configDefaultLoadingImage(R.drawable.lxicon50x50);
                    GECUtil.getBitmapUtils().display(mHeadView, GECConfig.host + GECConfig.downloadHeadUrl + serviceUserEmployeeId);
                    // 设置界面信息
                    mTvServiceUserName.setText(name);
                    mTvPhoneNumber.setText(phone);
                    break;
                case GET_SERVICE_INFO_FAIL:
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "获取服务信息失败", Toast.LENGTH_SHORT).show();
                    break;
                case SEND_FLOWER_SUCCESS:// 【赠送鲜花成功】
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // flowerNumber and nextSendTime were just overwritten by sendFlover from the
                    // reply, so both the count and the hint below reflect the new state.
                    mTvFlowerNumbers.setText("" + flowerNumber);// 显示花朵数目
                    // 能否送花提示：+1
                    if (isCouldSendFlower()) {
                        mTvJia1.setVisibility(View.VISIBLE);
                    } else {
                        mTvJia1.setVisibility(View.INVISIBLE);
                    }
                    // 将时间转化为日期
                    Date date = new Date(nextSendTime);
                    // Formats to a date only, in the device's default time zone, so the toast
                    // names the day from which the next flower is allowed.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String strDate = sdf.format(date);

                    Toast.makeText(getActivity(), "收到您的鲜花啦，谢谢噢！祝您开心快乐每一天！。下次可以送花的时间是在" +
                            strDate + "以后", Toast.LENGTH_LONG).show();
                    break;
                case SEND_FLOWER_FAIL:  // 【赠送鲜花失败】
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // sendFlover attaches "data" for a server refusal and for caught exceptions. A
                    // non-success HTTP status is sent with sendEmptyMessage, so getString returns
                    // null and the generic text is shown.
                    Bundle bundle = msg.getData();
                    String dataString = bundle.getString("data");
                    if (dataString != null) {
                        Toast.makeText(getActivity(), bundle.getString("data"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "送花失败", Toast.LENGTH_LONG).show();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_service_users, null);
        // 控件
        mRippleSendFlower = (RippleView) view
                .findViewById(R.id.ripple_send_flower);
        mTvFlowerNumbers = (TextView) view.findViewById(R.id.flower_numbers);
        mHeadView = (CircleImageView) view.findViewById(R.id.personalinfo_head);// 头像
        mTvServiceUserName = (TextView) view.findViewById(R.id.personalinfo_name);// 秘书名
        mTvPhoneNumber = (TextView) view.findViewById(R.id.personalinfo_phone);// 电话号码
        mFrameSendFlower = (FrameLayout) view.findViewById(R.id.frame_sendflower);// 要隐藏的送花界面部分
        mTvJia1 = (TextView) view.findViewById(R.id.tv_jia1);

        // Hidden until GET_SERVICE_INFO_SUCCESS confirms a timeInterval, so a flower cannot be
        // sent before serviceUserEmployeeId is known.
        mFrameSendFlower.setVisibility(View.GONE);
        mRippleSendFlower.setVisibility(View.GONE);

        // 设置监听
        mRippleSendFlower.setOnClickListener(this);

        // 获取员工ID
        employeeId = GECUtil.getEmployeeId(getActivity());
        // 获取客户ID
        customerId = GECUtil.getCustomerId(getActivity());

        // 访问数据，获取数据，显示等待界面
        mDialog = ProgressDialog.show(getActivity(), "请稍候", "正在获取数据");
        getServiceUserInformation();

        return view;
    }

    /**
     * Builds a new formatter on each call. It is called from the sendFlover thread and returns the
     * nextSendTime left by the last successful reply, because the failure paths never change that
     * field.
     */
    private String getNextSendTime() {
        // 将时间转化为日期
        Date date = new Date(nextSendTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * 获取服务秘书的信息(秘书ID、秘书名字等)
     */
    private void getServiceUserInformation() {
        // The request runs on its own thread because Android does not allow network calls on the
        // main thread. Results reach the UI only through mHandler.
        new Thread() {
            @Override
            public void run() {
                // 加入参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("customerId", customerId);
                params.put("employeeId", employeeId);
                params.put("platform", "VV_AD");
                // HTTPUtil turns the map into the request body string that doPostRequstContent
                // posts.
                String strParams = HTTPUtil.doChangeParamsToContent(params);
                try {
                    // 设置连接超时
                    HTTPUtil.getClient().getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 4 * 1000);
                    // 设置响应超时
                    HTTPUtil.getClient().getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 4 * 1000);
                    // 发送请求
                    HttpResponse response = HTTPUtil.doPostRequstContent(getActivity(),GECConfig.host + GECConfig.getServiceUserInfo, strParams);
                    // 响应检测
                    if (HTTPUtil.isResponseSuccess(response)) {
                        Log.e("getServiceUserInfo","success");
                        // 获取响应
                        String responseText = HTTPUtil.getStringFromRespones(response);
                        // 解析JSON
                        JSONObject json = new JSONObject(responseText);
                        // employeeId, viptype, phone, name and flowerTotal must be present. A
                        // missing one makes getString or getInt throw JSONException, which ends in
                        // GET_SERVICE_INFO_FAIL.
                        if (json.getBoolean("success")) {
                            JSONObject jsonRightBack = json.getJSONObject("rightBackJson");
                            serviceUserEmployeeId = jsonRightBack.getString("employeeId");
                            vipType = jsonRightBack.getString("viptype");
                            phone = jsonRightBack.getString("phone");
                            name = jsonRightBack.getString("name");
                            flowerNumber = jsonRightBack.getInt("flowerTotal");
                            // isNull is true both for a JSON null and for a missing key, so either
                            // case becomes 0 instead of throwing.
                            if (jsonRightBack.isNull("nextSendFlowerTime")) {
                                nextSendTime = 0;
                            } else {
                                nextSendTime = jsonRightBack.getLong("nextSendFlowerTime");
                            }
                            if (jsonRightBack.isNull("timeInterval")) {
                                timeInterval = 0;
                            } else {
                                timeInterval = jsonRightBack.getLong("timeInterval");
                            }
                            // 发送服务用户信息获取成功消息
                            mHandler.sendEmptyMessage(GET_SERVICE_INFO_SUCCESS);
                        } else {
                            // 发送服务用户信息获取失败消息
                            mHandler.sendEmptyMessage(GET_SERVICE_INFO_FAIL);
                        }
                    } else {
                        mHandler.sendEmptyMessage(GET_SERVICE_INFO_FAIL);
                    }
                } catch (ClientProtocolException e) {
                    // 发送服务用户信息获取失败消息
                    mHandler.sendEmptyMessage(GET_SERVICE_INFO_FAIL);
                    e.printStackTrace();
                } catch (IOException e) {
                    // 发送服务用户信息获取失败消息
                    mHandler.sendEmptyMessage(GET_SERVICE_INFO_FAIL);
                    e.printStackTrace();
                } catch (JSONException e) {
                    // 发送服务用户信息获取失败消息
                    mHandler.sendEmptyMessage(GET_SERVICE_INFO_FAIL);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 送花请求(给客服小秘书)
     */
    private void sendFlover() {
        // Sends the flower on a new thread. Only a success reply changes shared state
        // (nextSendTime and flowerNumber). Every failure builds its toast text here, because
        // mHandler has no access to the reply.
        new Thread() {
            @Override
            public void run() {
                // 加入参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("employeeId", employeeId);
                params.put("serviceUserId", serviceUserEmployeeId);
                params.put("customerId", customerId);
                params.put("platform", "VV_AD");
                String paramsString = HTTPUtil.doChangeParamsToContent(params);
                // 发送请求
                HttpResponse response;
                Message msg;
                Bundle data;
                try {
                    response = HTTPUtil.doPostRequstContent(getActivity(),GECConfig.host + GECConfig.sendFlower, paramsString);
                    // 响应检测
                    if (HTTPUtil.isResponseSuccess(response)) {
                        // 获取响应
                        String responseText = HTTPUtil.getStringFromRespones(response);
                        // 解析JSON
                        JSONObject json = new JSONObject(responseText);
                        if (json.getBoolean("success")) {
                            JSONObject rightBackJson = json.getJSONObject("rightBackJson");
                            // 更新下次可以送花时间
                            nextSendTime = rightBackJson.getLong("nextSendFlowerTime");
                            // 更新累计花朵数
                            flowerNumber = rightBackJson.getInt("flowerTotal");
                            // 发送送花成功消息
                            mHandler.sendEmptyMessage(SEND_FLOWER_SUCCESS);
                        } else {
                            msg = new Message();
                            msg.what = SEND_FLOWER_FAIL;
                            data = new Bundle();
                            // A server message containing the fixed "already rated in the allowed
                            // period" phrase is replaced with a friendlier text. Any other message
                            // is shown with a prefix. Both add the next allowed date.
                            if (!json.isNull("exceptionMessage")) {
                                String exceptionMessage = json.getString("exceptionMessage");
                                if (exceptionMessage.contains("规定时间内已经评价过")) {
                                    data.putString("data", "亲，最近一周内已经收到过您的鲜花啦，改天再送吧，谢谢!您下次可送花的时间是在" +
                                            getNextSendTime() + "以后");
                                } else {
                                    data.putString("data", "很抱歉，" + exceptionMessage + "您下次可送花的时间是在" +
                                            getNextSendTime() + "以后");
                                }
                            } else {
                                data.putString("data", "很抱歉，" + "您下次可送花的时间是在" +
                                        getNextSendTime() + "以后");
                            }
                            msg.setData(data);
                            // 发送送花失败
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        // 发送送花失败
                        mHandler.sendEmptyMessage(SEND_FLOWER_FAIL);
                    }
                } catch (ClientProtocolException e) {
                    // The three catch blocks build the same message, so a network, protocol or
                    // parse error all show the next allowed date from the stored nextSendTime.
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = SEND_FLOWER_FAIL;
                    data = new Bundle();
                    data.putString("data", "送花失败" + ".您下次可送花的时间是在" +
                            getNextSendTime() + "以后");
                    msg.setData(data);
                    // 发送送花失败
                    mHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = SEND_FLOWER_FAIL;
                    data = new Bundle();
                    data.putString("data", "送花失败" + ".您下次可送花的时间是在" +
                            getNextSendTime() + "以后");
                    msg.setData(data);
                    // 发送送花失败
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = new Message();
                    msg.what = SEND_FLOWER_FAIL;
                    data = new Bundle();
                    data.putString("data", "送花失败" + ".您下次可送花的时间是在" +
                            getNextSendTime() + "以后");
                    msg.setData(data);
                    // 发送送花失败
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 返回是否可送花
     */
    private boolean isCouldSendFlower() {
        Date date = new Date();
        long currentTime = date.getTime();
        // Returns true when no limit is set (0) or the current time is strictly past the limit.
        // For example, with nextSendTime = 1000, a current time of 999 or 1000 gives false and
        // 1001 gives true. A negative value always gives false.
        if (nextSendTime == 0 || (nextSendTime > 0 && currentTime > nextSendTime)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ripple_send_flower:
                // The dialog is shown before the thread starts, and each SEND_FLOWER_* case in
                // mHandler dismisses it.
                mDialog = ProgressDialog.show(getActivity(), "请稍候", "正在送花");
                sendFlover();
                break;
            default:
                break;
        }
    }
}
