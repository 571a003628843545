/*
 * Builds preconfigured SweetAlertDialog instances for warnings, successes, errors and information.
 * Each factory sets the title, description and fixed button labels, wires the given listener to
 * the confirm button only, and returns the dialog without showing it, so the caller must call
 * show().
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class DialogUtils {

    /**
     * The only factory that also shows a cancel button. The listener runs on confirm, not on
     * cancel.
     */
    public static SweetAlertDialog createConfirmDialogWarning(Context context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setCancelText("Batalkan!")
                .showContentText(false)
                .setConfirmText("Lanjutkan!")
                .showCancelButton(true)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    public static SweetAlertDialog createOkDialog(Context context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    public static SweetAlertDialog createErrorDialog(Context context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    /**
     * Uses the same WARNING_TYPE icon as the confirmation dialog but offers only one button.
     */
    public static SweetAlertDialog createInfoDialog(Context context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }
}
