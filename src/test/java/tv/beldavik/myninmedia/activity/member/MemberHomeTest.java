/*
 * These Robolectric tests sign a customer in and drive the member home screen of Main2Activity
 * against a local backend, checking what the screen shows and where its menu leads. setSecondOrder
 * appends one extra order built from ACTIVE_ORDER to the backend's orders table with a chosen
 * status, so the badge check can switch between an order the badge counts and one it does not.
 * Both tests lean on helpers inherited from AppTest (signedIn, launch, waitUntil, cell,
 * alertTitled, confirmAlert) to poll for asynchronous loads and to answer dialogs.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailActivity;

public class MemberHomeTest extends AppTest {
    /**
     * One order as JSON with the bare word STATUS where status_id's value belongs. The text is
     * only valid JSON after setSecondOrder replaces that word with a number.
     */
    private static final String ACTIVE_ORDER = "{\"order_id\":2,\"customer_id\":4,\"installer_id\":2,\"service_id\":3,"
            + "\"service_title\":\"Pasang parabola besar\",\"service_description\":\"-\",\"service_cost\":750000,\"des_lat\":-6.19,"
            + "\"des_lon\":106.83,\"des_address\":\"Jl. Menteng Raya No. 8\",\"src_lat\":-6.189,\"src_lon\":106.839,\"status_id\":STATUS,"
            + "\"ins_on\":\"2026-12-16 10:00:00\",\"expiry_time\":null,\"rating\":0,\"remark\":null,\"logs\":[]}";

    private static void setSecondOrder(String status) throws Exception {
        // The pattern "]$" matches only the array's closing bracket, so replaceFirst inserts the
        // new order just before it. For example, "[{...}]" becomes "[{...},{order}]". This relies
        // on the dump ending in "]" and already holding at least one order.
        Backend.load("orders", Backend.dump("orders").replaceFirst("]$", "," + ACTIVE_ORDER.replace("STATUS", status) + "]"));
    }

    @Test
    public void homeTabShowsTheServersBannersAndTheActiveOrderBadge() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // Status 1 is a state the badge counts, so the badge should read "1". Status 41, used
        // further down, is one it does not count.
        setSecondOrder("1");
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        final Main2Activity main = controller.get();
        final SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider1);
        waitUntil("the banners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The slider's adapter is read through getRealAdapter by reflection. The wait ends
                // once it holds two slides and the first one's URL ends with the promo banner
                // image.
                SliderAdapter slides = ReflectionHelpers.callInstanceMethod(slider, "getRealAdapter");
                return slides.getCount() == 2 && slides.getSliderView(0).getUrl().endsWith("/img/banner_promo.png");
            }
        });
        waitUntil("the bottom banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.banner_bottom).getVisibility() == View.VISIBLE;
            }
        });
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.memberMenuGrid);
        // The badge view is looked up once and checked again after pause and resume. That later
        // check expects the same cell view to be updated in place.
        final TextView badge = (TextView) cell(grid, "Status Order").findViewById(R.id.menuBadge);
        assertEquals("Cari Toko & Teknisi", recycledTitle(grid, cell(grid, "Status Order"), 0));
        waitUntil("the badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1");
            }
        });

        // the order ends: back on the screen the badge is gone
        Backend.reset();
        // Backend.reset above restores the seeded tables first. Without it this append would leave
        // the status-1 order beside the status-41 one, and the badge would stay.
        setSecondOrder("41");
        // Pausing and resuming the activity is what makes the home screen ask for the count again.
        // The badge only changes once the screen comes back.
        controller.pause().resume();
        waitUntil("the badge to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.GONE;
            }
        });

        // The bottom banner starts an ACTION_VIEW intent for a web page rather than one of the
        // app's activities.
        main.findViewById(R.id.banner_bottom).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/poin", opened.getDataString());
    }

    @Test
    public void eachMenuEntryOpensItsScreenOrSaysItIsNotAvailable() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        Main2Activity main = launch(Main2Activity.class, new Intent());
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.memberMenuGrid);
        // Each row pairs a menu title with the activity class its click must start.
        Object[][] screens = {
            {"Cari Toko & Teknisi", FindInstallerListActivity.class}, {"Status Order", OrderListActivity.class},
            {"Points Reward", PointActivity.class}, {"Nonton Gratis", StreamFreeActivity.class},
            {"Berita Terkini", NewsActivity.class}, {"Voucher", VoucherActivity.class}, {"Profil", ProfileDetailActivity.class},
        };
        // getNextStartedActivity pops the intent each click started, so every pass through the
        // loop sees only its own intent.
        for (Object[] screen : screens) {
            cell(grid, (String) screen[0]).findViewById(R.id.menuContainer).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals((String) screen[0], ((Class<?>) screen[1]).getName(), opened.getComponent().getClassName());
            // From the customer's menu, the order list gets orderType 2 and the points screen
            // productType 1. These are the same customer values OrdersTest and PointsTest use.
            if (screen[1] == OrderListActivity.class) {
                assertEquals(2, opened.getIntExtra("orderType", 0));
            }
            if (screen[1] == PointActivity.class) {
                assertEquals(1, opened.getIntExtra("productType", 0));
            }
        }
        // These four entries start nothing and show a "Layanan belum tersedia" alert instead. Each
        // alert is confirmed before the next click, so alertTitled always checks the newest one.
        for (String later : new String[]{"Dompet", "Pasang Iklan", "Toko Online", "Video"}) {
            cell(grid, later).findViewById(R.id.menuContainer).performClick();
            assertTrue(later, alertTitled("Layanan belum tersedia").call());
            confirmAlert();
        }
    }
}
