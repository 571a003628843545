/*
 * A form screen for creating or editing one installer service, made up of a title, a description
 * and a cost. onCreate reads the serviceId extra, fills the fields from the extras when editing,
 * and wires two buttons. The save button validates the fields, asks for confirmation, then calls
 * updateService. The delete button exists only for an existing service and calls deleteService.
 * Both requests send serviceId and memberId, and on success they return the server's "rows" array
 * to the caller under result code 1 before finishing. They share the serviceId, dataUpdated and
 * progressDialog fields.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.OrderAction;
import tv.beldavik.myninmedia.core.Utils;

public class InstallerServiceFormActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and callbacks below can pass it as the
     * context for dialogs and toasts.
     */
    AppCompatActivity mContext;
    /**
     * A value of 0 means a new service. Prefilling requires a value above 0, while showing the
     * delete button only requires a value other than 0.
     */
    private int serviceId = 0;

    Dialog progressDialog;
    OkHttpClient httpClient;
    /**
     * Set to true only after a successful delete or update, just before finish().
     */
    boolean dataUpdated = false;
    private final String TAG = InstallerServiceFormActivity.class.getSimpleName();

    EditText inputTitle;
    EditText inputDescription;
    EditText inputCost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_installer_service_form);
        // If the extra is missing, the default of 0 opens the form as a new, empty entry.
        serviceId = this.getIntent().getIntExtra("serviceId", 0);

        View header = this.findViewById(R.id.custom_header);
        ImageView img = (ImageView) header.findViewById(R.id.card_item_img);
        img.setImageResource(R.drawable.ic_editor);

        TextView title = (TextView) header.findViewById(R.id.card_item_title);
        title.setText("Tambahkan/ubah jasa");

        TextView description = (TextView) header.findViewById(R.id.card_item_description);
        description.setText("Lengkapi semua informasi jasa / layanan dibawah ini.");

        final TextInputLayout inputLayoutTitle = (TextInputLayout) findViewById(R.id.input_layout_title);
        final TextInputLayout inputLayoutDescription = (TextInputLayout) findViewById(R.id.input_layout_description);
        final TextInputLayout inputLayoutCost = (TextInputLayout) findViewById(R.id.input_layout_cost);

        inputTitle = (EditText) findViewById(R.id.service_title);
        inputDescription = (EditText) findViewById(R.id.service_description);
        inputCost = (EditText) findViewById(R.id.service_cost);

        if (serviceId > 0) {
            inputTitle.setText(getIntent().getStringExtra("title"));
            inputDescription.setText(getIntent().getStringExtra("description"));
            // The cost arrives as a long extra that defaults to 0, and concatenating it with an
            // empty string turns it into field text, so 150000 becomes "150000".
            inputCost.setText("" + getIntent().getLongExtra("cost", 0));
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stops at the first empty field
                boolean valid = validateFields(inputLayoutTitle, inputTitle, "Masukkan nama jasa")
                        && validateFields(inputLayoutDescription, inputDescription, "Masukkan deskripsi lengkap jasa")
                        && validateFields(inputLayoutCost, inputCost, "Masukkan biaya jasa");

                // When validation fails, the first empty field already shows its error and has
                // focus, so no dialog opens and no request is sent.
                if (!valid)
                    return;

                // Nothing is saved until the user confirms. The confirm listener starts
                // updateService, then closes this dialog while the progress dialog takes over.
                DialogUtils.createConfirmDialogWarning(mContext, "Simpan jasa/layanan", "Anda yakin untuk menyimpan perubahan layanan Anda?", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        updateService();
                        sweetAlertDialog.dismiss();
                    }
                }).show();

            }
        });

        FloatingActionButton fabDelete = (FloatingActionButton) findViewById(R.id.fabDelete);

        // The delete action is wired only for an existing service. For a new one the button is
        // removed from the layout with GONE.
        if (serviceId != 0 ) {
            fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.createConfirmDialogWarning(mContext, "Hapus layanan?", "Anda yakin untuk menghapus layanan ini?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            deleteService();
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                }
            });
        } else {
            fabDelete.setVisibility(View.GONE);
        }


    }


    /**
     * A field holding only spaces counts as empty because the text is trimmed. On an empty field
     * it sets errText on the surrounding layout, moves focus there and returns false.
     */
    private boolean validateFields(final TextInputLayout inputLayout, final EditText editText, final String errText) {
        boolean valid = true;

        if (editText.getText().toString().trim().isEmpty()) {
            inputLayout.setError(errText);
            requestFocus(editText);
            valid = false;
        }

        return valid;
    }


    private void requestFocus(View view) {
        // The window is asked to keep the soft keyboard open only when the view actually took
        // focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void deleteService() {
        // On success it reads "rows" and hands them back as a JSON string. If "rows" cannot be
        // read, no result intent is set, but the activity still marks dataUpdated and finishes.
        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject resp) {
                try {
                    JSONArray items = resp.getJSONArray("rows");

                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("itemList", items.toString());
                    // Result code 1 with "itemList" gives the calling screen the server's list as
                    // a JSON string.
                    setResult(1, returnIntent);
                } catch (Exception ex) {
                }

                dataUpdated = true;
                finish();
            }

            @Override
            public void onFailure(Exception ex) {
            }
        };

        // A plain map is used here, unlike the HttpParams builder in updateService. The ids are
        // turned into strings by concatenation.
        HashMap<String, String> params = new HashMap<>();

        params.put("serviceId", serviceId + "");
        params.put("memberId", MemberProfile.getProfile().getMemberId() + "");
        Utils.jsonRequestPost2(params, "/Installer/deleteService.json", callback, null);
    }

    private void updateService () {

        // The progress dialog stays up for the whole delayed request and is dismissed in both the
        // failure and the response paths of the callback.
        progressDialog = Utils.createProgressDialog(mContext, true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface mdialog) {
                if (!dataUpdated) {
                }
            }
        });

        progressDialog.show();

        // All three fields are sent trimmed. The cost is sent exactly as typed, as text.
        final HttpParams params = HttpParams.createInstance();

        params.put("title", inputTitle.getText().toString().trim());
        params.put("description", inputDescription.getText().toString().trim());
        params.put("cost", inputCost.getText().toString().trim());

        params.put("serviceId", serviceId + "");
        params.put("memberId", MemberProfile.getProfile().getMemberId() + "");

        // A save succeeds only if the HTTP status is successful, the body's "success" is true and
        // "rows" can be read. Only then does the screen return "itemList" with result code 1 and
        // finish.
        final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                OrderAction.showToast(mContext, "Error while update data: " + exception);
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String strResponse = response.body().string();
                    Log.d(TAG, "Sign In response: " + strResponse);

                    try {
                        JSONObject jsonRaw = new JSONObject(strResponse);
                        // A false "success" flag jumps to the outer catch, which only logs. The
                        // dialog is still dismissed below, and the form stays open with its input.
                        if (!jsonRaw.getBoolean("success")) {
                            throw new Exception("Error signin profile");
                        }

                        try {
                            JSONArray items = jsonRaw.getJSONArray("rows");

                            Intent returnIntent = new Intent();

                            returnIntent.putExtra("itemList", items.toString());
                            setResult(1, returnIntent);

                            dataUpdated = true;

                            finish();

                        } catch (Exception ex) {
                            // This path is reached when the body reports success but has no
                            // readable "rows". The user gets a toast and the form stays open.
                            Log.d(TAG, "Error update: " + ex);

                            OrderAction.showToast(mContext, "Update data failed!");
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "Error: " + ex, ex);
                    }
                } else {
                    // A non-successful HTTP status closes the body without reading it, and the
                    // user sees no message.
                    response.close();
                }

                // Reached for every response, whether successful or not, including after finish()
                // has been called.
                progressDialog.dismiss();

            }
        };

        Handler handler = new Handler();
        // The request goes out one second after the progress dialog appears. The client returned
        // by Utils.jsonRequestPost is kept in httpClient.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                httpClient = Utils.jsonRequestPost(params.getMap(), "/Installer/updateService.json", callback);
            }
        }, 1000);


    }


}
