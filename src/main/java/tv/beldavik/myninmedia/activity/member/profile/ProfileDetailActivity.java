/*
 * Shows a member's profile as a row of tabs backed by a ViewPager. onCreate picks the member id,
 * then posts a request for that member's detail. Only when the request succeeds does buildTab fill
 * tabObjects with fragments. The inner adapter then serves those fragments by position and builds
 * each tab's custom label-and-icon view from them. Which tabs appear depends on the response's
 * type_id and on whether the requested member is the logged-in one.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileDetailActivity extends AppCompatActivity {
    private static final String TAG = ProfileDetailActivity.class.getSimpleName();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    int memberId;

    private final String[] tabLabels = {"Profil", "Instalasi", "Poin", "Promo QR"};
    /**
     * Stays null until the detail request succeeds; buildTab reads type_id from it.
     */
    JSONObject memberDetail = null;
    private final int[] tabIcons = {
            R.drawable.ic_profile,
            R.drawable.ic_installation,
            R.drawable.ic_point_reward,
            R.drawable.ic_qr1
    };

    /**
     * Insertion order here is the tab order, and the adapter and tab loop index into it by
     * position.
     */
    private ArrayList<ProfileDetailFragmentAbstract> tabObjects = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        // With no "memberId" extra, the logged-in member's own id is used, so the points tab will
        // be shown.
        memberId = getIntent().getIntExtra("memberId", MemberProfile.getProfile().getMemberId());
        Log.d(TAG, "Current Member ID: " + MemberProfile.getProfile().getMemberId() + ", requested member ID: " + memberId);
        // Tabs are built asynchronously, so the pager has no adapter until the callback runs.
        getMemberDetail();
    }

    /**
     * Get member detail to create custom tabs
     */
    public void getMemberDetail() {
        JsonCallback callback = new JsonCallback(ProfileDetailActivity.this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A missing "detail" object, or a missing "type_id" inside buildTab, throws
                    // here; it is only logged, and no tabs get built.
                    memberDetail = jsonObject.getJSONObject("detail");
                    buildTab();
                } catch (Exception e) {
                    Log.e(TAG, "Error building the tabs: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The id is sent as a decimal string, so 42 becomes "42".
        params.put("memberId", ""+memberId);
        Utils.jsonRequestPost2(params, "/Member/getMemberDetail.json", callback, null);
    }

    /**
     * Build tabs using its fragment
     *
     * @throws Exception
     */
    private void buildTab() throws Exception {
        int i = 0;
        // Create the fragment
        ProfileDetailFragment profileDetailFragment = (ProfileDetailFragment) ProfileDetailFragment.newInstance(i, memberId, R.layout.fragment_profile_detail);
        profileDetailFragment.setIcon(R.drawable.ic_profile);
        profileDetailFragment.setLabel("Profil");
        tabObjects.add(profileDetailFragment);

        // For example, type_id 2 on one's own profile gives Profil, Instalasi, Poin. A type_id 1
        // member viewed by someone else gives only Profil.
        if (memberDetail.getInt("type_id") == 2) {
            ProfileDetailInstallationFragment profileDetailInstallationFragment = ProfileDetailInstallationFragment.newInstance(i, memberId, R.layout.fragment_profile_installation);
            profileDetailInstallationFragment.setIcon(R.drawable.ic_installation);
            profileDetailInstallationFragment.setLabel("Instalasi");
            tabObjects.add(profileDetailInstallationFragment);
            i++;
        }

        // The points tab only appears when the requested id equals the logged-in member's id.
        if (memberId == MemberProfile.getProfile().getMemberId()) {
            ProfileDetailPointFragment profileDetailPointFragment = ProfileDetailPointFragment.newInstance(i, memberId, R.layout.fragment_profile_point);
            profileDetailPointFragment.setIcon(R.drawable.ic_point_reward);
            profileDetailPointFragment.setLabel("Poin");
            tabObjects.add(profileDetailPointFragment);
        }

        // Set up the ViewPager with the sections adapter.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the tab count equals
        // tabObjects.size(). The loop below relies on that to index tabObjects safely.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        for (i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setText(tabObjects.get(i).getLabel());
            // The custom view shows the fragment's label and icon resource in place of the default
            // tab look.
            tab.setCustomView(mSectionsPagerAdapter.getTabView(i));
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the existing fragment instances held in tabObjects rather than creating new
            // ones.
            return tabObjects.get(position);
        }

        @Override
        public int getCount() {
            return tabObjects.size();
        }

        public View getTabView(int position) {
            // Inflated without a parent, because the TabLayout attaches it when it is set as the
            // tab's custom view.
            View v = getLayoutInflater().inflate(R.layout.custom_tab_button, null);
            TextView tv = (TextView) v.findViewById(R.id.tab_label);
            tv.setText(tabObjects.get(position).getLabel());

            ImageView img = (ImageView) v.findViewById(R.id.tab_icon);
            img.setImageResource(tabObjects.get(position).getIconResource());
            return v;
        }
    }
}
