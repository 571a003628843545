/*
 * Robolectric tests drive the member's installer search and ordering screens end to end against a
 * local backend, using the sign-in, launch, wait and dialog helpers inherited from AppTest.
 * Robolectric does not pass results between activities by itself, so each hop takes the intent a
 * screen started for a result from its shadow and hands back the finished screen's result code and
 * intent. The ordering test then reads the stored orders from the backend to check what was
 * written. Other tests cover the location picker, an empty or failing installer list, and the
 * older picker screen, including runs with the backend stopped.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.DisclaimerActivity;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.installer.InstallerServiceActivity;
import tv.beldavik.myninmedia.component.CustomWebView;

public class FindInstallerAndOrderTest extends AppTest {

    /**
     * Builds the polling condition for waitUntil. It is true only once the adapter is set, reports
     * count items, and the RecyclerView has laid out that many child views, so getChildAt(i) for
     * any i below count is usable afterwards. Both counts are checked because the adapter can hold
     * items before the layout pass has created their views.
     */
    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        };
    }

    /**
     * Hands the screen's result to the one that started it for a result.
     */
    private static void returnTo(Activity caller, Activity finished) {
        // Each call takes the caller's next pending start-for-result from the shadow's queue. When
        // one caller started several screens, calls must follow the order they were started in.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Delivers the finished screen's result code and result intent to the caller's
        // onActivityResult, as the framework would when that screen closes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * From the member menu to the installer list for a point near Menteng.
     */
    private FindInstallerListActivity installersNearMenteng() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        Main2Activity main = launch(Main2Activity.class, new Intent());
        // The menu cell is found by its visible label, so a changed label string breaks this step
        // before any screen opens.
        cell((ViewGroup) main.findViewById(R.id.memberMenuGrid), "Cari Toko & Teknisi").findViewById(R.id.menuContainer).performClick();
        FindInstallerListActivity list = follow(main, FindInstallerListActivity.class);
        // The list screen starts the picker for a result as soon as it launches, so the pending
        // request is read right away without any click. The test also checks that the picker was
        // asked to show installers.
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertTrue(picker.intent.getBooleanExtra("showInstaller", false));
        Intent picked = pickLocation(picker.intent, -6.1950, 106.8300, "Jl. Menteng Raya No. 8, Jakarta Pusat");
        // RESULT_FIRST_USER with the built location is the answer the list takes as a chosen
        // point. It then loads installers near that point asynchronously, which is why callers
        // wait on rows.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, picked);
        return list;
    }

    @Test
    public void aMemberFindsAnInstallerAndOrdersAService() throws Exception {
        FindInstallerListActivity list = installersNearMenteng();
        RecyclerView installers = (RecyclerView) list.findViewById(R.id.recycler_list);
        // Two installers are expected near the point. The first row is the nearest one, checked by
        // its name and distance label, and the second row is checked by its starting cost.
        waitUntil("the installers", rows(installers, 2));
        View nearest = installers.getChildAt(0);
        assertEquals("Sari Satelit", ((TextView) nearest.findViewById(R.id.name)).getText().toString());
        assertEquals("Jarak: 1.2 km", ((TextView) nearest.findViewById(R.id.distance)).getText().toString());
        assertEquals("Biaya mulai Rp 100.000", ((TextView) installers.getChildAt(1).findViewById(R.id.min_cost)).getText().toString());

        // Choosing the second installer must open its services with actionType 2, and the history
        // card must be visible there.
        installers.getChildAt(1).findViewById(R.id.card_view).performClick();
        InstallerServiceActivity services = follow(list, InstallerServiceActivity.class);
        assertEquals(2, services.getIntent().getIntExtra("actionType", 0));
        final RecyclerView serviceList = (RecyclerView) services.findViewById(R.id.recycler_list);
        waitUntil("the services", rows(serviceList, 2));
        assertEquals(View.VISIBLE, services.findViewById(R.id.card_history).getVisibility());
        // Tapping the first service opens the order screen. It must show the chosen installer, the
        // address picked at the start and a loaded image.
        serviceList.getChildAt(0).findViewById(R.id.item_container).performClick();

        OrderActivity order = follow(services, OrderActivity.class);
        assertEquals("Budi Parabola", ((TextView) order.findViewById(R.id.installer_profile).findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Jl. Menteng Raya No. 8, Jakarta Pusat", ((TextView) order.findViewById(R.id.desAddress)).getText().toString());
        assertNotNull(((android.widget.ImageView) order.findViewById(R.id.image_path)).getDrawable());
        click(order, R.id.fab_ok);

        // The terms screen fills its web view asynchronously, so the test waits for load data
        // before checking the text.
        final DisclaimerActivity terms = follow(order, DisclaimerActivity.class);
        waitUntil("the order terms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((CustomWebView) terms.findViewById(R.id.webView1)).getLastLoadData() != null;
            }
        });
        assertTrue(shadowOf((CustomWebView) terms.findViewById(R.id.webView1)).getLastLoadData().data.contains("Syarat Pemesanan"));
        // Confirming the terms leads through two dialogs in turn, a consent prompt and then a
        // success notice. Each one must be dismissed with confirmAlert before the next appears.
        click(terms, R.id.fab);
        waitUntil("the consent", alertTitled("Persetujuan Pengguna"));
        confirmAlert();
        waitUntil("the order confirmation", alertTitled("Pemesanan berhasil"));
        confirmAlert();

        // Index 1 is the order just placed, with an earlier entry at index 0 in the dump. The
        // checks tie it to customer 4, installer 1 and service 1, with status 1, exactly one log
        // entry and a set expiry time.
        JSONObject placed = new JSONArray(Backend.dump("orders")).getJSONObject(1);
        assertEquals(4, placed.getInt("customer_id"));
        assertEquals(1, placed.getInt("installer_id"));
        assertEquals(1, placed.getInt("service_id"));
        assertEquals(1, placed.getInt("status_id"));
        assertEquals(1, placed.getJSONArray("logs").length());
        assertFalse(placed.isNull("expiry_time"));

        // the result closes the chain back to the home screen
        returnTo(order, terms);
        // Results go back in reverse order of launch: terms to order, order to services, then
        // services to list. The list must end with result code 1001 and be finishing.
        returnTo(services, order);
        returnTo(list, services);
        assertEquals(1001, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }

    @Test
    public void thePickerMarksTheInstallersFollowsThePlaceSearchAndRefusesNoLocation() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        LocationPickerActivity picker = launch(LocationPickerActivity.class, new Intent().putExtra("showInstaller", true));
        // no fix yet: the point is 0,0
        confirmLocation(picker, "Monas");
        assertTrue(alertTitled("Lokasi tidak valid").call());
        assertFalse(picker.isFinishing());
        confirmAlert();

        grantLocation();
        // Both permissions are reported as granted, since 0 is PackageManager.PERMISSION_GRANTED.
        // After that, a GPS fix lets the picker load the nearby installers as map markers.
        picker.onRequestPermissionsResult(LocationPickerActivity.ACTION_REQUEST_PERMISSION, LocationPickerActivity.PERMISSIONS,
                new int[]{0, 0});
        gpsFix(-6.1950, 106.8300);
        // The map is read from the private mMap field by reflection, since the activity does not
        // expose it.
        final GoogleMap map = ReflectionHelpers.getField(picker, "mMap");
        waitUntil("the installer markers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 2;
            }
        });
        assertEquals("Sari Satelit", map.getMarkers().get(0).getTitle());
        PlaceAutocompleteFragment search = (PlaceAutocompleteFragment) picker.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Selecting a place in the autocomplete fragment must move the camera to it, and settle
        // gives the camera time to get there. Confirming then returns desLocation as JSON holding
        // the place's latitude and the address entered at confirmation.
        search.selectPlace(new Place("Monas", "Gambir, Jakarta Pusat", new LatLng(-6.1754, 106.8272)));
        settle(800);
        assertEquals(-6.1754, map.getCameraPosition().target.latitude, 1e-9);
        confirmLocation(picker, "Monas, Gambir");
        JSONObject chosen = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("desLocation"));
        assertEquals(-6.1754, chosen.getDouble("lat"), 1e-9);
        assertEquals("Monas, Gambir", chosen.getString("address"));
    }

    @Test
    public void noInstallerNearGivesAnEmptyListAndAnInstallerWithoutServicesAsksTheCustomerNothing() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        FindInstallerListActivity list = launch(FindInstallerListActivity.class, new Intent());
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        // A point with no installer nearby must give an adapter with zero items, and the list
        // stays open rather than closing.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, pickLocation(picker.intent, -0.5, 101.4, "Riau"));
        settle(1000);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        assertFalse(list.isFinishing());

        // the server goes down while the list loads: the toast, and the list closes
        final FindInstallerListActivity offline = launch(FindInstallerListActivity.class, new Intent());
        picker = shadowOf(offline).getNextStartedActivityForResult();
        Intent picked = pickLocation(picker.intent, -6.1950, 106.8300, "Menteng");
        // The backend stops after the location intent is built but before it is delivered, so it
        // is the installer request that fails. The screen must show the error toast and finish.
        Backend.stop();
        shadowOf(offline).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, picked);
        waitUntil("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error while retrieve data") && offline.isFinishing();
            }
        });
        // The backend is running again for the remaining steps, which load services.
        Backend.ensureRunning(18716);

        // The services screen opens directly for member 3 with an empty desLocation. After
        // loading, no services dialog may appear, and the profile must show the installer's name.
        InstallerServiceActivity joko = launch(InstallerServiceActivity.class, new Intent().putExtra("actionType", 2)
                .putExtra("memberId", 3).putExtra("installerProfile", "{\"member_id\":3}").putExtra("desLocation", "{}"));
        settle(1500);
        assertFalse(alertTitled("Layanan teknisi").call());
        assertEquals("Joko Antena", ((TextView) joko.findViewById(R.id.profile_container).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void theOlderPickerClosesWithTheOrderAndSurvivesAnUnreachableServer() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        grantLocation();
        // Location permission is granted before launch, because the older picker needs a fix
        // before its fab asks for the installation address. Confirming that question must open the
        // installer list for a result.
        FindInstallerActivity older = launch(FindInstallerActivity.class, new Intent());
        gpsFix(-6.1950, 106.8300);
        settle(300);
        click(older, R.id.fab);
        waitUntil("the address question", alertTitled("Alamat pemasangan"));
        confirmAlert();
        ShadowActivity.IntentForResult list = shadowOf(older).getNextStartedActivityForResult();
        assertEquals(FindInstallerListActivity.class.getName(), list.intent.getComponent().getClassName());
        // Feeding back 1001 with no intent must close the older picker, the same code the list
        // returns after an order.
        shadowOf(older).receiveResult(list.intent, 1001, null);
        assertTrue(older.isFinishing());

        // With the backend stopped, a fix makes the older picker's request fail. It shows the
        // error toast but, unlike the list screen, stays open.
        Backend.stop();
        FindInstallerActivity offline = launch(FindInstallerActivity.class, new Intent());
        gpsFix(-6.1950, 106.8300);
        waitUntil("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error while retrieve data");
            }
        });
        assertFalse(offline.isFinishing());
    }
}
