/*
 * Lets the signed-in member view and edit the profile held in MemberProfile, and sign out.
 * onCreateView fills the fields from the profile and wires two floating buttons. Save validates
 * name, mobile and address, asks for confirmation, and then saveProfile posts the values and
 * reloads MemberProfile once the member acknowledges success. Logout asks for confirmation and
 * then calls GoogleLogin.signOut. The host must be an AppCompatActivity, because the context is
 * cast to it.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.GoogleLogin;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileFragment extends Fragment {

    private static final String ARG_ACTIVITY = "parent_activity";

    /**
     * Set in onCreateView from getContext(); saveProfile uses it for its dialogs and for the
     * profile reload.
     */
    AppCompatActivity mContext;

    private final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Fields bound in onCreateView. saveProfile reads name, mobile and address from them, but the
     * email it sends comes from MemberProfile, not from inputEmail.
     */
    EditText inputName;
    EditText inputMobile;
    EditText inputEmail;
    EditText inputAddress;

    TextInputLayout inputLayoutName;
    TextInputLayout inputLayoutMobile;
    TextInputLayout inputLayoutAddress;

    /**
     * No arguments are stored; the fragment reads everything from MemberProfile when its view is
     * created.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // Throws ClassCastException if the hosting activity is not an AppCompatActivity.
        mContext = (AppCompatActivity) getContext();

        CircleImageView photoProfile = (CircleImageView) rootView.findViewById(R.id.profile_image);

        //Set profile photo
        String photoUrl = MemberProfile.getProfile().getPhotoUrl();
        // Without a photo URL, the image view keeps whatever the layout gives it.
        if(photoUrl != null) {
            Picasso.with(mContext).load(photoUrl).into(photoProfile);
        }

        //Set detail text
        inputName = (EditText) rootView.findViewById(R.id.profile_name);
        inputName.setText(MemberProfile.getProfile().getName());
        inputMobile = (EditText) rootView.findViewById(R.id.profile_mobile);
        inputMobile.setText(MemberProfile.getProfile().getMobile());
        inputEmail = (EditText) rootView.findViewById(R.id.profile_email);
        inputEmail.setText(MemberProfile.getProfile().getEmail());
        inputAddress = (EditText) rootView.findViewById(R.id.profile_address);
        inputAddress.setText(MemberProfile.getProfile().getAddress());

        inputLayoutName = (TextInputLayout) rootView.findViewById(R.id.input_layout_name);
        inputLayoutMobile = (TextInputLayout) rootView.findViewById(R.id.input_layout_mobile);
        inputLayoutAddress = (TextInputLayout) rootView.findViewById(R.id.input_layout_address);

        FloatingActionButton fabSave = (FloatingActionButton) rootView.findViewById(R.id.fabSave);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                //Save profile
                if (inputName.getText().toString().trim().isEmpty()) {
                    inputLayoutName.setError("Masukkan nama lengkap anda!");
                    requestFocus(inputName);
                } else if (inputMobile.getText().toString().trim().isEmpty()) {
                    inputLayoutMobile.setError("Masukkan nomor handphone anda!");
                    requestFocus(inputMobile);
                } else if (inputAddress.getText().toString().trim().isEmpty()) {
                    inputLayoutAddress.setError("Masukkan alamat rumah/kantor anda!");
                    requestFocus(inputAddress);
                } else {

                    // Errors are cleared only here, once all three fields pass; an error set on an
                    // earlier attempt stays visible until then.
                    inputLayoutAddress.setErrorEnabled(false);
                    inputLayoutMobile.setErrorEnabled(false);
                    inputLayoutName.setErrorEnabled(false);

                    /* Submit request */
                    DialogUtils.createConfirmDialogWarning(getActivity(), "Simpan profile", "Anda yakin untuk menyimpan profile anda?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override public void onClick(SweetAlertDialog dialog) {
                            // The dialog is dismissed before the request starts.
                            dialog.dismiss();
                            saveProfile();
                        }
                    }).show();
                }

            }
        });

        //Fab logout click
        FloatingActionButton fabLogout = (FloatingActionButton) rootView.findViewById(R.id.fabLogout);
        fabLogout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                DialogUtils
                .createConfirmDialogWarning(getContext(), "Logout?","Anda yakin untuk keluar dari aplikasi ini?", new SweetAlertDialog.OnSweetClickListener() {
                        @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Both callbacks are empty, so this fragment takes no action of its
                            // own on the sign-out result.
                            GoogleLogin googleLogin = new GoogleLogin((AppCompatActivity) getContext()) {
                                @Override public void onSuccess(JSONObject jsonObject) {

                                }

                                @Override public void onFailed(Exception e) {

                                }
                            };
                            googleLogin.signOut();
                        }
                    }).show();
            }
        });

        return rootView;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually accepted focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void saveProfile() {

        // Success reloads MemberProfile only when the member taps OK, so until then the shared
        // profile keeps its old values. Both failure paths show the same message and differ only
        // in what they log.
        JsonCallback callback = new JsonCallback(getActivity()) {
            @Override public void onSuccess(JSONObject jsonObject) {
                DialogUtils.createOkDialog(
                        mContext,
                        "Perubahan berhasil",
                        "Perubahan profil anda telah berhasil!",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                //Reload profile
                                MemberProfile.reload(mContext);
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }
                ).show();
            }

            @Override public void onFailure(Exception e) {

                DialogUtils.createErrorDialog(
                        mContext,
                        "Perubahan gagal",
                        "Perubahan profil anda gagal, mohon mencoba kembali!",
                        null
                ).show();
                try {
                    Log.d(TAG, "Error update: "+e, e);
                }catch (Exception ex){}
            }

            @Override public void onUnsuccess(JSONObject jsonObject) {
                DialogUtils.createErrorDialog(
                        mContext,
                        "Perubahan gagal",
                        "Perubahan profil anda gagal, mohon mencoba kembali!",
                        null
                ).show();
                try {
                    Log.d(TAG, "Error update: "+ jsonObject.toString(4));
                }catch (Exception ex){}
            }

        };

        // Values are trimmed the same way as in validation, so the text that passed the empty
        // check is the text that gets sent.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", inputName.getText().toString().trim());
        params.put("mobile", inputMobile.getText().toString().trim());
        params.put("address", inputAddress.getText().toString().trim());
        params.put("email", MemberProfile.getProfile().getEmail());

        // jsonData copies the four fields. A nested "data" entry built from the same map is then
        // added, and the object's string is stored back in params under "data". The request
        // therefore carries the fields both as separate parameters and inside one JSON string.
        JSONObject jsonData = new JSONObject(params);
        try {
            jsonData.put("data", params);
            params.put("data", jsonData.toString());

        // The dismiss listener passed to the request does nothing.
        Utils.jsonRequestPost2(params, "/Account/updateProfile.json", callback, new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        }catch (JSONException e){
            // A JSONException while building the payload is only logged, and no request is sent.
            Log.d(TAG, "Error update: "+e, e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
