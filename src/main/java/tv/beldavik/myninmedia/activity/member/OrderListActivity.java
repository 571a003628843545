/*
 * Lists a member's orders on two swipeable tabs under the custom header. The "orderType" extra
 * defaults to 2 and picks the header description. Each tab's OrderListFragment gets that type and
 * the tab position, so position 0 is the "Aktif" list and 1 the "Selesai" list.
 */
package tv.beldavik.myninmedia.activity.member;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.Utils;

/**
 * The orders of the member in tabs, one OrderListFragment each: orderType 2 the orders placed as a
 * customer, 1 the orders received as an installer.
 */
public class OrderListActivity extends AppCompatActivity {
    /**
     * The pager takes both its page count and its tab titles from this array, so each label added
     * here also adds a page.
     */
    private final String[] tabLabels = {"Aktif", "Selesai"};
    private int orderType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        // With no extra the type stays 2; any value other than 2 gets the description for orders
        // from customers.
        orderType = getIntent().getIntExtra("orderType", 2);
        Utils.buildHeader(this, "Status Order",
                orderType == 2 ? "Daftar pesanan pemasangan Anda." : "Daftar pesanan dari pelanggan Anda.",
                R.drawable.ic_order_status);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter asks for a page only when its fragment manager holds none
                // for that position.
                return OrderListFragment.newInstance(position, orderType);
            }

            @Override
            public int getCount() {
                return tabLabels.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabLabels[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
