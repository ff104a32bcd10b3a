/*
 * Shows a themed dialog with three ripple buttons and passes taps on them to a listener. onCreate
 * inflates the layout and registers this dialog as the click handler for all three buttons.
 * onClick matches the tapped view's id, closes the dialog, then calls the matching listener
 * method. The listener is set through setOnDialogClickListener; until then, taps have no effect.
 */
package com.gardevik.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.andexert.library.RippleView;
import com.gardevik.gtxl.R;

public class ProcessContacterPopDialog extends Dialog implements
        android.view.View.OnClickListener {
    private IOnDialogClickListener clickListener;// 回调事件监听

    private RippleView rippleCall;
    private RippleView rippleSendMSG;
    private RippleView rippleCheckProject;

    public ProcessContacterPopDialog(Context context) {
        super(context, R.style.ProcessContacterPopDialogStyle);
    }

    public void setOnDialogClickListener(IOnDialogClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_process_contacter);
        // These ids must exist in dialog_process_contacter, since each found view is used right
        // away to attach the click handler.
        rippleCall = (RippleView) findViewById(R.id.ripple_text_call);
        rippleSendMSG = (RippleView) findViewById(R.id.ripple_text_send_msg);
        rippleCheckProject = (RippleView) findViewById(R.id.ripple_text_check_project);
        rippleCall.setOnClickListener(this);
        rippleSendMSG.setOnClickListener(this);
        rippleCheckProject.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap is ignored and the dialog stays open.
        if (clickListener != null) {
            switch (v.getId()) {
                case R.id.ripple_text_call:
                    // Each branch dismisses before calling back, so the callback runs with the
                    // dialog already closed.
                    dismiss();
                    clickListener.onCallClick();
                    break;
                case R.id.ripple_text_send_msg:
                    dismiss();
                    clickListener.onSendMSGClick();
                    break;
                case R.id.ripple_text_check_project:
                    dismiss();
                    clickListener.onCheckProjectClick();
                    break;
            }
        }
    }

    /**
     * One callback per button, each invoked after the dialog is dismissed.
     */
    public interface IOnDialogClickListener {
        void onCallClick();

        void onSendMSGClick();

        void onCheckProjectClick();
    }
}
