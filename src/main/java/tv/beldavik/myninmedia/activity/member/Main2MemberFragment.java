/*
 * Member home tab. It has a banner slider, a 4-column grid of twelve menu entries kept as JSON
 * objects, and a bottom banner. Grid taps pass the entry's id to menuActionSwitching, which starts
 * the matching activity. Ids with no case there show a "not yet available" dialog. Each onResume
 * asks the server for the active order count and shows it as a badge on the grid's second cell.
 * Promo QR needs a complete profile; otherwise the user is sent to ProfileDetailEdit, and the
 * scanner opens when that screen returns RESULT_OK.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;
import tv.beldavik.myninmedia.component.ExpandableHeightGridView;
import tv.beldavik.myninmedia.component.GridMenuAdapter;
import tv.beldavik.myninmedia.core.BannerUtils;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class Main2MemberFragment extends Fragment {

    private final String TAG = Main2MemberFragment.class.getSimpleName();

    private static final String ARG_SECTION_NUMBER = "section_number";

    ViewGroup bottomBanner = null;

    ImageView bottomBannerImg = null;

    SliderLayout sliderShow = null;

    /**
     * The order of entries sets their grid positions. updateActiveOrder relies on
     * MENU_ORDER_STATUS being at index 1.
     */
    JSONArray menuList = new JSONArray();

    GridMenuAdapter adapter;

    ExpandableHeightGridView gridview = null;

    /**
     * Each id is stored under "id" by createMenu and handed back by the adapter's onItemClick. Ids
     * 6109–6112 have no case in menuActionSwitching.
     */
    private final static int MENU_FIND_INSTALLER = 6101;
    private final static int MENU_ORDER_STATUS   = 6102;
    private final static int MENU_POINT_REWARD   = 6103;
    private final static int MENU_FREE_SHOW      = 6104;
    private final static int MENU_LATEST_NEWS    = 6105;
    private final static int MENU_CONFIGURATION  = 6106;
    private final static int MENU_PROMO_QR       = 6107;
    private final static int MENU_VOUCHER        = 6108;
    private final static int MENU_WALLET         = 6109;
    private final static int MENU_ADS            = 6110;
    private final static int MENU_STORE          = 6111;
    private final static int MENU_VIDEO          = 6112;

    public Main2MemberFragment() {
    }

    /**
     * The section number is stored only in the arguments bundle.
     */
    public static Main2MemberFragment newInstance(int sectionNumber) {
        Main2MemberFragment fragment = new Main2MemberFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main2member, container, false);
        sliderShow = (SliderLayout) rootView.findViewById(R.id.slider1);
        BannerUtils bannerUtils = new BannerUtils(getContext());
        bannerUtils.load(sliderShow,"main_member",4);

        // This one fixed image is added to the slider on top of whatever bannerUtils.load puts
        // there.
        DefaultSliderView sliderImage = new DefaultSliderView(rootView.getContext());
        sliderImage.image("http://res.cloudinary.com/example-cloud/image/upload/v1496921604/home_001_uic0gc.png");
        sliderShow.addSlider(sliderImage);

        // createMenu can throw JSONException, which is swallowed. The grid would then show only
        // the entries added before the failure.
        try {
            menuList = new JSONArray();
            menuList.put(createMenu(MENU_FIND_INSTALLER,"Cari Toko & Teknisi",R.drawable.ic_find_installer));
            menuList.put(createMenu(MENU_ORDER_STATUS,"Status Order",R.drawable.ic_order_status));
            menuList.put(createMenu(MENU_POINT_REWARD,"Points Reward",R.drawable.ic_point_reward));
            menuList.put(createMenu(MENU_FREE_SHOW,"Nonton Gratis",R.drawable.ic_free_show));
            menuList.put(createMenu(MENU_LATEST_NEWS,"Berita Terkini",R.drawable.ic_latest_news));
            // Grid order differs from id order: Promo QR comes sixth, and Profil
            // (MENU_CONFIGURATION) comes eighth.
            menuList.put(createMenu(MENU_PROMO_QR,"Promo QR",R.drawable.ic_qr1));
            menuList.put(createMenu(MENU_VOUCHER,"Voucher",R.drawable.ic_coupon));
            menuList.put(createMenu(MENU_CONFIGURATION,"Profil",R.drawable.ic_profile));
            menuList.put(createMenu(MENU_WALLET,"Dompet",R.drawable.ic_wallet));
            menuList.put(createMenu(MENU_ADS,"Pasang Iklan",R.drawable.ic_ads));
            menuList.put(createMenu(MENU_STORE,"Toko Online",R.drawable.ic_store));
            menuList.put(createMenu(MENU_VIDEO,"Video",R.drawable.ic_video));
        }catch (Exception e){

        }

        gridview = (ExpandableHeightGridView) rootView.findViewById(R.id.memberMenuGrid);
        // With 4 columns, the twelve entries fill three rows.
        gridview.setNumColumns(4);
        gridview.setExpanded(true);

        // The anonymous subclass receives the tapped entry's "id" and routes it through
        // menuActionSwitching.
        adapter = new GridMenuAdapter(getContext(), menuList,4) {
            @Override
            public void onItemClick(int menuId) {
                menuActionSwitching(menuId);
            }
        };
        gridview.setAdapter(adapter);

        bottomBanner = (ViewGroup) rootView.findViewById(R.id.banner_bottom);
        bottomBannerImg = (ImageView)bottomBanner.findViewById(R.id.banner_bottom_img);
        bannerUtils.load(bottomBannerImg,bottomBanner,"main_bottom_member");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"On resume!");

        // Runs on every resume, so the badge refreshes after returning from any screen this tab
        // opened.
        updateActiveOrder();
    }

    private void menuActionSwitching(int menuId){
        switch (menuId) {
            case MENU_FIND_INSTALLER:
                menuActionFindInstaller();
                break;
            case MENU_ORDER_STATUS:
                menuActionOrderStatus();
                break;
            case MENU_POINT_REWARD:
                menuActionPointReward();
                break;
            case MENU_FREE_SHOW:
                menuActionFreeShow();
                break;
            case MENU_LATEST_NEWS:
                menuActionNews();
                break;
            case MENU_CONFIGURATION:
                menuActionConfiguration();
                break;
            case MENU_PROMO_QR:
                menuActionPromoQr();
                break;
            case MENU_VOUCHER:
                menuActionVoucher();
                break;
            // MENU_WALLET, MENU_ADS, MENU_STORE and MENU_VIDEO land here, as do any unknown ids.
            default:
                menuNoAction();
        }
    }

    private void menuActionFindInstaller(){
        Intent intent = new Intent(getActivity(), FindInstallerListActivity.class);
        startActivity(intent);
    }

    private void menuActionOrderStatus(){
        Intent intent = new Intent(getActivity(), OrderListActivity.class);
        intent.putExtra("orderType",2);
        startActivity(intent);
    }

    private void menuActionFreeShow(){
        Intent intent = new Intent(getActivity(), StreamFreeActivity.class);
        startActivity(intent);
    }

    private void menuActionNews(){
        Intent intent = new Intent(getActivity(), NewsActivity.class);
        startActivity(intent);
    }

    private void menuActionConfiguration(){
        Intent intent = new Intent(getActivity(), ProfileDetailActivity.class);
        startActivity(intent);
    }

    private void menuActionVoucher(){
        Intent intent = new Intent(getActivity(), VoucherActivity.class);
        startActivity(intent);
    }

    private void menuActionPointReward(){
        Intent intent = new Intent(getActivity(), PointActivity.class);
        intent.putExtra("productType",1);
        startActivity(intent);
    }

    private void menuActionPromoQr() {
        MemberProfile profile = MemberProfile.getProfile();

        // All of address, birth place, birth date and gender must be non-null, and villageId must
        // not be 0. If any check fails, the profile-edit prompt is shown instead of the scanner.
        if(profile.getAddress()!=null&&profile.getVillageId()!=0&&profile.getBirthPlace()!=null&&profile.getBirthDate()!=null&&profile.getGender()!=null){
            openQrWindow();
        }else{
            DialogUtils.createInfoDialog(getContext(),"Profil belum lengkap!","Untuk mengikuti program promo QR, mohon untuk melengkapi profil anda terlebih dahulu!",new SweetAlertDialog.OnSweetClickListener(){
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    Intent intent = new Intent(getContext(),ProfileDetailEdit.class);
                    // Started from the fragment, so the result returns to this fragment's
                    // onActivityResult. There, EDIT with RESULT_OK opens the scanner.
                    startActivityForResult(intent, ProfileDetailEdit.EDIT);
                    sweetAlertDialog.dismiss();
                }
            }).show();
        }
    }

    private void openQrWindow(){
        // The integrator is built on the host activity, so ZXing delivers the scan result to that
        // activity, not to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        // The scan gives up after 30000 ms, which is 30 seconds.
        integrator.setTimeout(30000L);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Pastikan QR code berada ditengah kamera.");
        // The scan screen is PromoQrActivity rather than the library's default capture screen.
        integrator.setCaptureActivity(PromoQrActivity.class);
        integrator.initiateScan();
    }

    private void menuNoAction(){
        DialogUtils.createInfoDialog(getContext(),"Layanan belum tersedia",
                "Layanan ini akan segera tersedia dalam waktu dekat.",null
        ).show();
    }

    /**
     * Builds one grid entry with the keys id, title, icon and isMenu. isMenu is always true here.
     */
    private JSONObject createMenu(int id,String title, int icon) throws JSONException {
        JSONObject menu = new JSONObject();
        menu.put("id",id);
        menu.put("title",title);
        menu.put("icon",icon);
        menu.put("isMenu",true);
        return menu;
    }

    /**
     * Posts memberId to /Member/getActiveOrderCount.json. On success the badge is first hidden and
     * reset to "0", then shown only when "count" is above 0. For example, 3 gives a visible "3",
     * while 0 or a missing key leaves it hidden. Failures change nothing.
     */
    private void updateActiveOrder(){
        JsonCallback callback = new JsonCallback(getContext()) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Child 1 is the MENU_ORDER_STATUS cell, because it is the second entry of
                // menuList.
                ViewGroup menu = (ViewGroup)gridview.getChildAt(1);
                TextView badge = (TextView)menu.findViewById(R.id.menuBadge);
                badge.setVisibility(View.GONE);
                badge.setText("0");

                try{
                    int count = jsonObject.getInt("count");
                    if(count>0){
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(""+count);
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        HashMap<String,String> params = new HashMap<>();
        params.put("memberId",""+MemberProfile.getProfile().getMemberId());
        Utils.jsonRequestPost2(params,"/Member/getActiveOrderCount.json",callback,null,false);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only a RESULT_OK from the profile edit opens the scanner. Any other result leaves the
        // user on this tab.
        if(reqCode==ProfileDetailEdit.EDIT&&resultCode== Activity.RESULT_OK){
            openQrWindow();
        }
    }
}
