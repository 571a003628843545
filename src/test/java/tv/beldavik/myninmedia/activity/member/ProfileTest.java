/*
 * These tests cover the member profile screen and its editor. ProfileDetailActivity builds its
 * tabs after loading, so waitForTabs waits for the expected count before page switches the pager
 * and fetches a page by its fragment tag. The count is three for the installer's own profile and
 * one for another member's. ProfileDetailEdit is driven field by field: pickSuggestion fills the
 * autocomplete fields, a date picker and a location picker result fill the rest, and member reads
 * the saved row back. changeMobile takes a new number through the SMS permission and consent
 * dialogs, after which the verification tests deliver or withhold the code.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import apphost.PhoneNetwork;
import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileTest extends AppTest {

    private static View page(final ProfileDetailActivity profile, final int position) throws Exception {
        ((ViewPager) profile.findViewById(R.id.container)).setCurrentItem(position);
        // The tag "android:switcher:<pager id>:<position>" finds the fragment shown at that pager
        // position.
        return profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /**
     * Waits until the profile screen has built its tabs, as many as the member's kind gets.
     */
    private static void waitForTabs(ProfileDetailActivity profile, final int count) throws Exception {
        final TabLayout tabs = (TabLayout) profile.findViewById(R.id.tabs);
        waitUntil("the tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getTabCount() == count;
            }
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static JSONObject member(int index) throws Exception {
        return new JSONArray(Backend.dump("members")).getJSONObject(index);
    }

    /**
     * Types into an autocomplete field and picks the first suggestion, as the user does.
     */
    private static void pickSuggestion(final AutoCompleteTextView field, String typed) throws Exception {
        // Focus and text imitate typing. The wait lets suggestions arrive before the first one is
        // picked.
        field.requestFocus();
        field.setText(typed);
        waitUntil("suggestions for " + typed, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getAdapter().getCount() > 0;
            }
        });
        // The listener is called directly with a throwaway ListView over the field's own adapter
        // as its parent. Position 0 selects the first suggestion.
        ListView list = new ListView(field.getContext());
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, 0, 0);
    }

    @Test
    public void ownProfileShowsDetailsInstallationsAndPoints() throws Exception {
        signedIn("budi.teknisi@example.com");
        final ProfileDetailActivity profile = launch(ProfileDetailActivity.class, new Intent());
        // The installer's own profile gets three tabs: details, installations and points.
        waitForTabs(profile, 3);
        View details = page(profile, 0);
        waitUntil("the details", showsText(details, R.id.profile_name, "Budi Santoso"));
        assertEquals("budi.teknisi@example.com", text(details, R.id.profile_email));
        assertEquals("Budi Parabola", text(details, R.id.profile_store_name));
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_edit_member).getVisibility());
        // The second cell of the stats table's first row holds the "Selesai" label.
        TableRow stats = (TableRow) ((TableLayout) details.findViewById(R.id.table_stats)).getChildAt(0);
        assertEquals("Selesai", ((TextView) stats.getChildAt(1)).getText().toString());

        final RecyclerView installations = (RecyclerView) page(profile, 1).findViewById(R.id.recycler_log);
        waitUntil("the installations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return installations.getChildCount() == 1;
            }
        });
        View installation = installations.getChildAt(0);
        assertEquals("Dewi Lestari", text(installation, R.id.profile_name));
        assertEquals("Pemasangan rapi dan cepat", text(installation, R.id.remark));
        assertEquals(View.VISIBLE, installation.findViewById(R.id.rating).getVisibility());

        final View points = page(profile, 2);
        waitUntil("the points", showsText(points, R.id.point_value, "120"));
        final RecyclerView log = (RecyclerView) points.findViewById(R.id.recycler_log);
        waitUntil("the point log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log.getChildCount() == 1;
            }
        });
        assertEquals("Bonus teknisi", text(log.getChildAt(0), R.id.point_name));
        assertEquals("Pemasangan pertama", text(log.getChildAt(0), R.id.point_description));
        assertEquals(Utils.reformatDate("2026-10-21 08:00:00"), text(log.getChildAt(0), R.id.point_date));
        // Checking both Utils.reformatDate's output and the literal pins the format, with the
        // Indonesian month "Okt".
        assertEquals("21 Okt 2026, 08:00", text(log.getChildAt(0), R.id.point_date));
    }

    @Test
    public void aRecycledInstallationRowShowsOnlyItsOwnRemarkAndRating() throws Exception {
        // The seeded order is copied as order 2 with no remark and rating 0, then appended.
        String order = new JSONArray(Backend.dump("orders")).getJSONObject(0).put("order_id", 2)
                .put("remark", JSONObject.NULL).put("rating", 0).toString();
        Backend.load("orders", Backend.dump("orders").replaceFirst("]$", "," + order + "]"));
        signedIn("budi.teknisi@example.com");
        ProfileDetailActivity profile = launch(ProfileDetailActivity.class, new Intent());
        waitForTabs(profile, 3);
        final RecyclerView installations = (RecyclerView) page(profile, 1).findViewById(R.id.recycler_log);
        waitUntil("the installations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return installations.getChildCount() == 2;
            }
        });
        RecyclerView.ViewHolder rated = installations.getChildViewHolder(installations.getChildAt(0));
        assertEquals(View.VISIBLE, rated.itemView.findViewById(R.id.remark).getVisibility());
        // The rated row's holder is bound to the unrated order. It must hide both remark and
        // rating, so views shown for one order do not carry over.
        installations.getAdapter().bindViewHolder(rated, 1);
        assertEquals(View.GONE, rated.itemView.findViewById(R.id.remark).getVisibility());
        assertEquals(View.GONE, rated.itemView.findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void anotherMembersProfileHasNeitherPointsNorEditing() throws Exception {
        signedIn("budi.teknisi@example.com");
        Activity from = launch(OrderListActivity.class, new Intent().putExtra("orderType", 1));
        // Member 4 opened from an installer's screen gets one tab, no edit button and no installer
        // card.
        Utils.openMemberDetail(from, 4);
        final ProfileDetailActivity dewi = follow(from, ProfileDetailActivity.class);
        waitForTabs(dewi, 1);
        View details = page(dewi, 0);
        waitUntil("the details", showsText(details, R.id.profile_name, "Dewi Lestari"));
        assertEquals(View.GONE, details.findViewById(R.id.button_edit_member).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.card_installer).getVisibility());
    }

    @Test
    public void editingTheProfileSavesEveryField() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        ProfileDetailEdit edit = launch(ProfileDetailEdit.class, new Intent());
        ((EditText) edit.findViewById(R.id.profile_name)).setText("Dewi Lestari Putri");
        // "kuning" picks village 1005, whose administrative address is saved with it. "band" picks
        // BANDUNG. An empty text for gender picks its first option, Laki-laki.
        pickSuggestion((AutoCompleteTextView) edit.findViewById(R.id.profile_village), "kuning");
        pickSuggestion((AutoCompleteTextView) edit.findViewById(R.id.profile_birth_place), "band");
        pickSuggestion((AutoCompleteTextView) edit.findViewById(R.id.profile_gender), "");

        click(edit, R.id.profile_birth_date);
        CalendarDatePickerDialogFragment date = (CalendarDatePickerDialogFragment) edit.getSupportFragmentManager().getFragments().get(0);
        // The month argument is zero-based: 1 gives February, shown as 14/02/1991 and stored as
        // 1991-02-14.
        date.onDayOfMonthSelected(1991, 1, 14);
        date.getView().findViewById(R.id.done_button).performClick();
        assertEquals("14/02/1991", ((EditText) edit.findViewById(R.id.profile_birth_date)).getText().toString());

        click(edit, R.id.profile_address);
        // The location picker is answered with RESULT_FIRST_USER and the data built by
        // pickLocation. That point and address are what gets saved.
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_FIRST_USER,
                pickLocation(picker.intent, -6.2250, 106.8300, "Jl. Rasuna Said No. 1, Kuningan"));
        click(edit, R.id.fab);
        waitUntil("the saved dialog", alertTitled("Perubahan sukses"));
        confirmAlert();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        JSONObject dewi = member(3);
        assertEquals("Dewi Lestari Putri", dewi.getString("name"));
        assertEquals(1005, dewi.getInt("village_id"));
        assertEquals("KUNINGAN TIMUR, SETIABUDI, JAKARTA SELATAN, 12950", dewi.getString("address_administrative"));
        assertEquals("BANDUNG", dewi.getString("birth_place"));
        assertEquals("1991-02-14", dewi.getString("birth_date"));
        assertEquals("Laki-laki", dewi.getString("gender"));
        assertEquals("Jl. Rasuna Said No. 1, Kuningan", dewi.getString("address"));
        assertEquals(-6.2250, dewi.getDouble("address_lat"), 1e-9);
        // The mobile was not edited, so it stays as seeded and the save needs no SMS verification.
        assertEquals("+6281234500004", dewi.getString("mobile"));
    }

    @Test
    public void savingWithoutANewAddressKeepsTheStoredPoint() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // the stored point could not be fetched: saving leaves it as it is
        int port = new URL(app.getString(R.string.server_base_url)).getPort();
        Backend.stop();
        ProfileDetailEdit offline = launch(ProfileDetailEdit.class, new Intent());
        // settle lets the failed fetch of the stored point end while the backend is down.
        settle(300);
        Backend.ensureRunning(port);
        click(offline, R.id.fab);
        waitUntil("the saved dialog", alertTitled("Perubahan sukses"));
        // The seeded latitude -6.1950 survives the save.
        assertEquals(-6.1950, member(3).getDouble("address_lat"), 1e-9);

        ProfileDetailEdit edit = launch(ProfileDetailEdit.class, new Intent());
        settle(300);
        click(edit, R.id.fab);
        waitUntil("the saved dialog", alertTitled("Perubahan sukses"));
        assertEquals(-6.1950, member(3).getDouble("address_lat"), 1e-9);
        assertEquals(106.8300, member(3).getDouble("address_lng"), 1e-9);
    }

    private ProfileDetailEdit changeMobile(String typed) throws Exception {
        signedIn("dewi.pelanggan@example.com");
        ProfileDetailEdit edit = launch(ProfileDetailEdit.class, new Intent());
        ((EditText) edit.findViewById(R.id.profile_mobile)).setText(typed);
        // The permission explanation only appears when SEND_SMS is not yet granted, so the steps
        // differ between a first and a later call.
        boolean asked = app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED;
        click(edit, R.id.fab);
        if (asked) {
            waitUntil("the permission explanation", alertTitled("Ijin Aplikasi"));
            confirmAlert();
            grantRequested(edit);
        }
        waitUntil("the verification consent", alertTitled("Verifikasi nomor HP"));
        confirmAlert();
        return edit;
    }

    @Test
    public void aChangedMobileIsSavedOnceTheCodeComesBySms() throws Exception {
        ProfileDetailEdit edit = changeMobile("0812 7777 6666");
        // The device number is set to the number as saved: "0812 7777 6666" becomes
        // "+6281277776666".
        PhoneNetwork.setOwnNumber("+6281277776666");
        // the app waits for the SMS once the server gave it the code
        waitUntil("the wait for the SMS", alertTitled("Mohon tunggu sebentar, dalam proses verifikasi!"));
        // Exactly one SMS from the backend is delivered, and that delivery completes verification.
        assertEquals(1, PhoneNetwork.deliverFromBackend(app));
        waitUntil("the saved dialog", alertTitled("Perubahan sukses"));
        assertEquals("+6281277776666", member(3).getString("mobile"));
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void withoutTheSmsOrWithATakenNumberVerificationFails() throws Exception {
        changeMobile("0812 7777 6666");
        settle(200);
        // Idling the main looper 31 seconds lets the wait for the SMS run out with no code
        // delivered. The mobile stays +6281234500004.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(alertTitled("Verifikasi gagal").call());
        assertEquals("Nomor HP masih belum terverifikasi, mohon untuk mengulangi!", latestAlert().getContentText());
        assertEquals("+6281234500004", member(3).getString("mobile"));

        // 081234500001 is the installer's number, so the server refuses it as taken.
        changeMobile("081234500001");
        waitUntil("the refusal", alertTitled("Verifikasi gagal"));
        assertEquals("Nomor HP sudah digunakan member lain", latestAlert().getContentText());
    }
}
