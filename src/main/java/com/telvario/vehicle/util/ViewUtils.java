/*
 * Builds the app's SweetAlert dialogs and red error text. The show helpers create and display a
 * dialog at once with the localized confirm label and return nothing. getDialog instead returns an
 * unshown Dialog with the given layout, which the caller must show and dismiss.
 */
package com.telvario.vehicle.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.vehicle.R;

public class ViewUtils {
    /**
     * 禁止实例化
     */
    private ViewUtils(){}

    public static void showNormalDialog(Context context, String normalMsg){
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setConfirmText(context.getString(R.string.view_text_confirm))
                .setTitleText(normalMsg)
                .show();
    }

    public static void showErrorDialog(Context context, String errorMsg) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setConfirmText(context.getString(R.string.view_text_confirm))
                .setTitleText(errorMsg)
                .show();
    }

    /**
     * The message goes in the content area under an empty title, unlike showErrorDialog, which
     * puts it in the title.
     */
    public static void showContentErrorDialog(Context context, String errorMsg) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setConfirmText(context.getString(R.string.view_text_confirm))
                .setTitleText("")
                .setContentText(errorMsg)
                .show();
    }

    public static void showSuccessDialog(Context context,
                                         String successMsg,
                                         SweetAlertDialog.OnSweetClickListener onSweetClickListener) {
        // Only this helper attaches a listener to the confirm button; the others leave the
        // library's default confirm behavior.
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setConfirmText(context.getString(R.string.view_text_confirm))
                .setConfirmClickListener(onSweetClickListener)
                .setTitleText(successMsg)
                .show();
    }

    public static SpannableStringBuilder generateErrorSpanString(String error){
        ForegroundColorSpan fcColor = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder(error);
        // The span covers the whole string, so every character shows red. An empty string gives a
        // zero-length span and nothing visible.
        spanStringBuilder.setSpan(fcColor, 0, error.length(), 0);
        return spanStringBuilder;
    }

    /**
     * 创建loading框
     * @param context 上下文
     * @param layoutId 布局id
     */
    public static Dialog getDialog(Context context, int layoutId){
        // Uses the alert_dialog style, and the dialog is returned without being shown.
        Dialog dialogLoading = new Dialog(context, R.style.alert_dialog);
        dialogLoading.setContentView(layoutId);
        return dialogLoading;
    }
}
