package tv.beldavik.myninmedia.core;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class DialogUtils {

    public static SweetAlertDialog createConfirmDialogWarning(Context Context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(Context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setCancelText("Batalkan!")
                .showContentText(false)
                .setConfirmText("Lanjutkan!")
                .showCancelButton(true)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    public static SweetAlertDialog createOkDialog(Context Context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(Context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    public static SweetAlertDialog createErrorDialog(Context Context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(Context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }

    public static SweetAlertDialog createInfoDialog(Context Context, String title, String description, SweetAlertDialog.OnSweetClickListener clickListener) {
        SweetAlertDialog dialog = new SweetAlertDialog(Context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(description)
                .setConfirmText("OK!")
                .showCancelButton(false)
                .setConfirmClickListener(clickListener);

        return dialog;
    }
}
