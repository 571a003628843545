/*
 * The installer's home menu, built as a four-column grid of five entries described as JSON
 * objects. Each tap sends the entry's id through menuActionSwitching to an action that opens a
 * screen or shows a dialog. When the view is created it also subscribes the device to the
 * "installer" messaging topic and loads the top slider and the bottom banner. Every onResume asks
 * the server for the active order count and shows it on the first grid cell's badge. The
 * stop-installer action swaps this fragment for the non-installer menu in the same frame, then
 * reports the change to the server and reloads the profile when the server confirms.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.slider.library.SliderLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.TutorialActivity;
import tv.beldavik.myninmedia.activity.member.Main2NonInstallerFragment;
import tv.beldavik.myninmedia.activity.member.OrderListActivity;
import tv.beldavik.myninmedia.activity.member.PointActivity;
import tv.beldavik.myninmedia.component.ExpandableHeightGridView;
import tv.beldavik.myninmedia.component.GridMenuAdapter;
import tv.beldavik.myninmedia.core.BannerUtils;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class Main2InstallerFragment extends Fragment {
    private static final String ARG_ACTIVITY = "parent_activity";

    ViewGroup bottomBanner;
    ImageView bottomBannerImg;

    private Activity parentActivity;
    JSONArray menuList = new JSONArray();
    private final String TAG = Main2InstallerFragment.class.getSimpleName();

    /**
     * These ids are stored in each menu entry and passed back by the adapter's onItemClick.
     * menuActionSwitching uses them to pick an action.
     */
    public static final int MENU_ORDER_STATUS = 202;
    public static final int MENU_SERVICE_LIST = 201;
    public static final int MENU_CONFIGURATION = 203;
    public static final int MENU_STOP_INSTALLER = 204;
    public static final int MENU_INSTALLER_POINT = 205;
    public static final int MENU_INSTALLER_HELP = 206;

    GridMenuAdapter adapter = null;
    ExpandableHeightGridView gridview;

    public Main2InstallerFragment() {
    }

    public static Main2InstallerFragment newInstance() {
        Main2InstallerFragment fragment = new Main2InstallerFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main2installer, container, false);

        try {
            // Order matters: the order-status entry must come first, because updateActiveOrder
            // looks for its badge in grid child 0.
            menuList = new JSONArray();
            menuList.put(createMenu(MENU_ORDER_STATUS, "Status Order", R.drawable.ic_installer_order_list));
            menuList.put(createMenu(MENU_SERVICE_LIST, "Jasa / layanan", R.drawable.ic_installer_service));
            menuList.put(createMenu(MENU_INSTALLER_POINT, "Poin", R.drawable.ic_installer_point));
            menuList.put(createMenu(MENU_INSTALLER_HELP, "Bantuan", R.drawable.ic_question));
            menuList.put(createMenu(MENU_STOP_INSTALLER, "Berhenti dari teknisi", R.drawable.ic_installer_stop));

        } catch (Exception ex) {
            Log.d(TAG, "Error: " + ex, ex);
        }

        gridview = (ExpandableHeightGridView) rootView.findViewById(R.id.menuGrid);
        gridview.setExpanded(true);
        gridview.setNumColumns(4);

        Log.d(TAG, "Root view: " + gridview);

        // The adapter is given the same column count as the grid. onItemClick is overridden so
        // that taps reach menuActionSwitching with the entry's id.
        adapter = new GridMenuAdapter(getContext(), menuList, 4) {
            @Override
            public void onItemClick(int menuId) {
                menuActionSwitching(menuId);
            }
        };

        gridview.setAdapter(adapter);

        // This runs on each onCreateView, so the subscription is requested again whenever the view
        // is rebuilt.
        FirebaseMessaging.getInstance().subscribeToTopic("installer");

        bottomBanner = (ViewGroup) rootView.findViewById(R.id.banner_bottom);
        bottomBannerImg = (ImageView) bottomBanner.findViewById(R.id.banner_bottom_img);

        SliderLayout sliderShow = (SliderLayout) rootView.findViewById(R.id.slider1);

        BannerUtils bannerUtils = new BannerUtils(getContext());
        bannerUtils.load(sliderShow, "main_installer", 4);
        bannerUtils.load(bottomBannerImg, bottomBanner, "main_bottom_installer");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "On resume!");

        // Running on each resume refreshes the badge after returning from a screen opened from
        // this menu, such as the order list.
        updateActiveOrder();
    }

    /**
     * An id with no case here, such as MENU_CONFIGURATION, falls through to the "not available"
     * info dialog.
     */
    private void menuActionSwitching(int menuId) {
        switch (menuId) {
            case MENU_ORDER_STATUS:
                menuActionOrderStatus();
                break;
            case MENU_SERVICE_LIST:
                menuActionServiceList();
                break;
            case MENU_STOP_INSTALLER:
                menuActionStopInstaller();
                break;
            case MENU_INSTALLER_HELP:
                menuHelp();
                break;
            case MENU_INSTALLER_POINT:
                menuActionPointReward();
                break;
            default:
                menuNoAction();
                break;
        }
    }

    private void menuActionOrderStatus() {
        Intent orderListActivity = new Intent(getActivity(), OrderListActivity.class);
        // Passes orderType 1 to the order list. Its meaning is decided in OrderListActivity.
        orderListActivity.putExtra("orderType", 1);
        startActivity(orderListActivity);
    }

    private void menuActionServiceList() {
        Intent activity = new Intent(getActivity(), InstallerServiceActivity.class);
        startActivity(activity);
    }

    private void menuHelp() {
        Intent tutorialActivity = new Intent(getContext(), TutorialActivity.class);
        tutorialActivity.putExtra("tutorialType", TutorialActivity.TUTORIAL_INSTALLER);

        startActivity(tutorialActivity);
    }

    private void menuActionPointReward() {
        Intent activity = new Intent(getActivity(), PointActivity.class);
        // Passes productType 2 to the point screen.
        activity.putExtra("productType", 2);
        startActivity(activity);
    }

    private void menuActionStopInstaller() {
        // After confirmation the UI switches to the non-installer menu and the dialog turns into a
        // success message right away, before the server replies. A failed or rejected server call
        // changes nothing on screen.
        DialogUtils.createConfirmDialogWarning(getContext(), "Berhenti menjadi teknisi/installer", "Anda yakin berhenti menjadi installer? Anda tidak akan menerima kembali pemesanan instalasi dari pelanggan.", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // kept for the reload below: by then this fragment has left the screen
                final Activity activity = getActivity();

                // show as member non installer
                Main2NonInstallerFragment fg = new Main2NonInstallerFragment();
                // This fragment's own manager is the root fragment's child manager, so the
                // non-installer menu replaces this one inside the same root_frame.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.root_frame, fg);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                // The confirmation dialog is reused as the success message. Clearing the confirm
                // listener stops a second tap from running this stop flow again.
                sweetAlertDialog
                        .setTitleText("Berhasil!")
                        .setContentText("Saat ini anda sudah bukan teknisi / installer")
                        .setConfirmText("OK")
                        .showCancelButton(false)
                        .setConfirmClickListener(null)
                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                // sync with server
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // nothing we can do
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before the status is checked, so failed responses are
                        // logged too.
                        final String respBody = response.body().string();
                        Log.d(TAG, "Response: " + respBody);

                        if (!response.isSuccessful()) {
                            return;
                        }

                        try {
                            JSONObject respObj = new JSONObject(respBody);
                            Log.d(TAG, "Query success? " + respObj.getBoolean("success"));

                            if (!respObj.getBoolean("success"))
                                throw new Exception("Error updating profile!");

                            // The activity captured earlier is used because this fragment has
                            // already been replaced. The profile reload is posted to that
                            // activity's UI thread.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MemberProfile.reload(activity);
                                }
                            });
                        } catch (Exception e) {}
                    }
                };

                HttpParams params = HttpParams.createInstance();
                // This endpoint identifies the member by email rather than by memberId.
                params.put("email", MemberProfile.getProfile().getEmail());

                Utils.jsonRequestPost(params.getMap(), "/Account/stopAsInstaller.json", callback);
            }
        }).show();
    }

    private void menuNoAction() {
        DialogUtils.createInfoDialog(getContext(), "Layanan tidak tersedia", "Untuk sementara layanan ini masih belum tersedia.", null).show();
    }

    /**
     * Builds one grid entry as a JSON object with "id", "title", "icon" and "isMenu" set to true,
     * which is the data handed to GridMenuAdapter.
     */
    private JSONObject createMenu(final int id, final String title, final int icon)
            throws JSONException {
        JSONObject menu = new JSONObject();
        menu.put("id", id);
        menu.put("title", title);
        menu.put("icon", icon);
        menu.put("isMenu", true);

        return menu;
    }

    private void updateActiveOrder() {
        JsonCallback callback = new JsonCallback(getContext()) {

            public void onSuccess(JSONObject resp) {


                // This relies on grid child 0, the order-status cell, already existing. The badge
                // is reset to hidden with "0" first, so a stale count disappears when the new
                // count is 0 or unreadable.
                TextView badge = (TextView) gridview.getChildAt(0).findViewById(R.id.menuBadge);
                badge.setVisibility(View.GONE);
                badge.setText("0");

                try {
                    int count = resp.getInt("count");
                    Log.d(TAG, "Installer active order count: " + count);

                    // Only a positive count shows the badge. For example, a count of 3 makes it
                    // visible with the text "3".
                    if (count > 0) {
                        Log.d(TAG, "Show badge!");
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(count + "");
                        // A layout is requested on the cell so it is measured again with the badge
                        // now visible.
                        badge.getParent().requestLayout();

                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Error update badge: " + ex, ex);
                }
            }

            @Override
            public void onFailure(Exception ex) {
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The active order count is requested for the current member's id only.
        params.put("memberId", MemberProfile.getProfile().getMemberId() + "");

        Utils.jsonRequestPost2(params, "/Installer/getActiveOrderCount.json", callback, null, false);
    }

}
