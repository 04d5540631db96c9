/*
 * Shows a tip dialog built from the dialog_notification_tip layout, with apply and cancel buttons.
 * Each static showDialog overload creates the fragment, stores the callback and any title,
 * description or image it is given, and shows it. onCreateView wires the buttons, and
 * onViewCreated applies the optional content over the layout's defaults. Each button logs an
 * analytics event, calls the Callback and dismisses; cancelling by back press or an outside tap
 * only logs an event through onCancel.
 */
package com.brinedor.superflashlight.view.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.util.EventTracker;

public class LockerTipDialogFragment extends DialogFragment{

    private Callback callback;
    private String customTitle ;
    private String customDes ;
    /**
     * 0 means no custom image, so the layout's own image is kept.
     */
    private int resourceId = 0;


    TextView tvTitle;
    ImageView img_tips;
    private TextView btn_apply;
    private TextView btn_cancel;
    private TextView description;

    /**
     * Exceptions from show are swallowed silently; the returned fragment is non-null whenever
     * construction succeeded, even if showing failed.
     */
    public static LockerTipDialogFragment showDialog(FragmentManager manager, final Callback callback) {
        LockerTipDialogFragment fragment = null;
        try {
            fragment = new LockerTipDialogFragment();
            fragment.setCallback(callback);
            fragment.show(manager, null);
        } catch (Exception ignored) {
        }
        return fragment;
    }

    /**
     * Like the callback-only overload but with a title and an image resource; failures are printed
     * instead of ignored.
     */
    public static LockerTipDialogFragment showDialog(FragmentManager manager, String customTitle, int resId, final Callback callback) {
        LockerTipDialogFragment fragment = null;
        try {
            fragment = new LockerTipDialogFragment();
            fragment.setCallback(callback);
            fragment.customTitle = customTitle;
            fragment.resourceId = resId;
            fragment.show(manager, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Adds a description. Only this overload logs the show-count event, and it logs it even when
     * show throws.
     */
    public static LockerTipDialogFragment showDialog(FragmentManager manager,String customTitle,String customDes, int resId, final Callback callback) {
        LockerTipDialogFragment fragment = null;
        try {
            fragment = new LockerTipDialogFragment();
            fragment.setCallback(callback);
            fragment.customTitle = customTitle;
            fragment.customDes = customDes;
            fragment.resourceId = resId;
            fragment.show(manager, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventTracker.logEvent("通知栏引导展示次数");

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here while the view is being created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_notification_tip, container, false);
        tvTitle = (TextView) view.findViewById(R.id.tv_tip_dialog_title);
        img_tips = (ImageView) view.findViewById(R.id.img_tips);
        btn_apply = (TextView) view.findViewById(R.id.btn_apply);
        btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        description = (TextView) view.findViewById(R.id.description);
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApplyClick();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);
        if(null != customTitle)tvTitle.setText( customTitle);
        if(null != customDes)description.setText( customDes);
        // A null title or description, or a resourceId of 0, leaves the layout's own text or image
        // in place.
        if(resourceId != 0 )img_tips.setImageResource(resourceId);

        // The transparent window background leaves only the inflated layout visible; window
        // animations come from dialogWindowAnim.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EventTracker.logEventWithParam("通知栏引导取消次数","取消方式","点击dialog以外取消");
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

     void onCancelClick(){
         EventTracker.logEventWithParam("通知栏引导取消次数","取消方式","点击取消按钮");

        if (callback != null) {
            callback.onClickCancel();
        }
        // dismissAllowingStateLoss avoids the exception that dismiss would throw once the host's
        // state has been saved.
        dismissAllowingStateLoss();
    }

    void onApplyClick(){
        EventTracker.logEvent("通知栏引导Apply次数");
        if (callback != null) {
            callback.onClickConfirm();
        }
        dismissAllowingStateLoss();
    }

    public interface Callback {
        void onClickCancel();
        void onClickConfirm();
    }
}
