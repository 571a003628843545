/*
 * These tests walk order 2 through its lifecycle as the customer (member 4) and the installer
 * (member 1) see it in OrderListActivity and OrderDetailActivity. placeOrder posts a new order
 * straight to the backend. Because the seeded orders table already holds one order, the new order
 * sits at index 1, which status reads back. openDetail waits until the card names order 2, so
 * callers assert on a loaded screen. act clicks an action, accepts the confirmation and waits for
 * the outcome dialog, then leaves that dialog for the caller to confirm.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.Utils;

public class OrdersTest extends AppTest {

    /**
     * Dewi orders Budi's first service, as the order screen sends it.
     */
    private void placeOrder() throws Exception {
        // Member 4 orders service 1 of installer 1. The resulting order gets id 2, the id every
        // helper below uses.
        post("/Order/submitNewOrder.json", "memberId", "4", "memberName", "Dewi Lestari", "installerId", "1", "serviceId", "1",
                "serviceTitle", "Pasang parabola mini", "serviceDescription", "-", "serviceCost", "350000",
                "desLat", "-6.195", "desLon", "106.83", "desAddress", "Jl. Menteng Raya No. 8, Jakarta Pusat");
    }

    /**
     * This posts a status change for order 2 directly, as the given member and role, and fails
     * unless the backend answers success true. It plays the other party acting while a screen is
     * open.
     */
    private void moveOrder(String asMember, String orderType, String roleId, String statusId) throws Exception {
        assertTrue(post("/Order/updateOrder.json", "orderType", orderType, "orderId", "2", "statusId", statusId, "roleId", roleId,
                "memberId", asMember).contains("\"success\":true"));
    }

    private OrderDetailActivity openDetail(int orderType) throws Exception {
        // orderType 1 opens the order as the installer sees it, and 2 as the customer does.
        return openDetail(new Intent().putExtra("orderId", 2).putExtra("orderType", orderType));
    }

    private OrderDetailActivity openDetail(Intent intent) throws Exception {
        OrderDetailActivity detail = launch(OrderDetailActivity.class, intent);
        waitUntil("the order", showsText(detail, R.id.card_item_title, "No. order 2"));
        return detail;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int status() throws Exception {
        // Index 1 is the order placed by placeOrder, right after the single seeded order.
        return new JSONArray(Backend.dump("orders")).getJSONObject(1).getInt("status_id");
    }

    /**
     * Presses an action button, confirms it, and waits for the outcome dialog.
     */
    private static void act(OrderDetailActivity detail, int button, String outcome) throws Exception {
        // The first confirmAlert answers the confirmation question. The outcome dialog waited for
        // next stays open.
        click(detail, button);
        confirmAlert();
        waitUntil(outcome, alertTitled(outcome));
    }

    @Test
    public void theCustomersOrderListOpensTheOrderWithItsDetails() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        placeOrder();
        OrderListActivity orders = launch(OrderListActivity.class, new Intent().putExtra("orderType", 2));
        // The pager's fragments carry tags of the form "android:switcher:<pager id>:<position>".
        // Position 0 is the active-orders page and position 1, below, is the history page.
        final View active = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
        final RecyclerView list = (RecyclerView) active.findViewById(R.id.recycler_list);
        waitUntil("the active order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals(View.GONE, active.findViewById(R.id.no_data_text).getVisibility());
        assertEquals("Budi Parabola", ((TextView) list.getChildAt(0).findViewById(R.id.profile_name)).getText().toString());
        // A new order shows its expiry countdown.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.expiry_container).getVisibility());
        View history = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
        final RecyclerView finished = (RecyclerView) history.findViewById(R.id.recycler_list);
        // The history page is checked by adapter item count and must hold exactly one order.
        waitUntil("the finished order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.getAdapter() != null && finished.getAdapter().getItemCount() == 1;
            }
        });
        // the row with a countdown, handed to an order without expiry, shows none
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        // The active row's holder is bound to the history adapter's order, which has no expiry, so
        // the countdown must hide.
        finished.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.expiry_container).getVisibility());
        // Binding the holder back to the active adapter restores the row before its card is
        // clicked.
        list.getAdapter().bindViewHolder(row, 0);

        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        // The card starts the detail for a result, which the receiveResult call further down
        // answers.
        ShadowActivity.IntentForResult opened = shadowOf(orders).getNextStartedActivityForResult();
        assertEquals(2, opened.intent.getIntExtra("orderId", 0));
        OrderDetailActivity detail = openDetail(opened.intent);
        assertEquals("Order baru", ((TextView) detail.findViewById(R.id.card_item_status)).getText().toString());
        // The status label of a new order reads "Order baru" and is coloured with
        // Utils.getStatusColor(1).
        assertEquals(Utils.getStatusColor(1), ((TextView) detail.findViewById(R.id.card_item_status)).getCurrentTextColor());
        assertTrue(shown(detail, R.id.expiry_container));
        assertTrue(shown(detail, R.id.installer_profile));
        assertTrue(shown(detail, R.id.card_map));
        assertEquals("Pasang parabola mini", ((TextView) detail.findViewById(R.id.service_detail).findViewById(R.id.title)).getText().toString());
        // A new order can be cancelled by the customer but not processed.
        assertTrue(shown(detail, R.id.fabOrderCancelByMember));
        assertFalse(shown(detail, R.id.fabOrderProcess));
        click(detail, R.id.fabOrderCall);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button dials the installer's stored mobile, +6281234500001.
        assertEquals("tel:+6281234500001", dial.getDataString());

        // a changed order comes back with 1001: the list reloads and opens it again
        shadowOf(orders).receiveResult(opened.intent, 1001, new Intent().putExtra("sourceActivity", "OrderDetailActivity")
                .putExtra("orderId", 2).putExtra("orderType", 2));
        // After result code 1001, the list itself starts the detail again with the same order id.
        Intent reopened = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(2, reopened.getIntExtra("orderId", 0));
    }

    @Test
    public void theInstallerTakesTheOrderThroughAndTheCustomerRatesIt() throws Exception {
        placeOrder();
        signedIn("budi.teknisi@example.com");
        OrderDetailActivity installer = openDetail(1);
        assertTrue(shown(installer, R.id.fabOrderProcess));
        assertTrue(shown(installer, R.id.fabOrderCancelByInstaller));
        assertFalse(shown(installer, R.id.fabOrderDone));
        // Processing moves the order from status 1 to 2.
        act(installer, R.id.fabOrderProcess, "Perubahan berhasil!");
        assertEquals(2, status());
        // Confirming the success dialog ends the screen with result 1001, the code the list reacts
        // to.
        confirmAlert();
        assertEquals(1001, shadowOf(installer).getResultCode());
        assertTrue(installer.isFinishing());

        // Every step needs a freshly opened screen, because the previous one finished after its
        // success. Ship and then done leave the order at 98.
        installer = openDetail(1);
        act(installer, R.id.fabOrderShip, "Perubahan berhasil!");
        installer = openDetail(1);
        act(installer, R.id.fabOrderDone, "Perubahan berhasil!");
        assertEquals(98, status());

        signedIn("dewi.pelanggan@example.com");
        OrderDetailActivity customer = openDetail(2);
        // Once the installer has marked the order done, the customer can no longer cancel it, only
        // confirm completion.
        assertFalse(shown(customer, R.id.fabOrderCancelByMember));
        click(customer, R.id.fabOrderDoneConfirm);
        confirmAlert();
        waitUntil("the rating dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Confirming moves the order to 99 before the rating dialog is filled in.
        assertEquals(99, status());
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Budi Santoso", ((TextView) rating.findViewById(R.id.profile_name)).getText().toString());
        // The positive button checks the input first. Without a rating it toasts "Pilih rating!",
        // and without a remark "Masukkan ulasan!". The dialog stays open for the next try.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Pilih rating!", ShadowToast.getTextOfLatestToast());
        ((RatingBar) rating.findViewById(R.id.rating)).setRating(5);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Masukkan ulasan!", ShadowToast.getTextOfLatestToast());
        ((EditText) rating.findViewById(R.id.remark)).setText("Cepat dan rapi");
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the thanks", alertTitled("Ulasan terkirim"));
        confirmAlert();
        assertEquals(1001, shadowOf(customer).getResultCode());

        JSONObject order = new JSONArray(Backend.dump("orders")).getJSONObject(1);
        assertEquals(5, order.getInt("rating"));
        assertEquals("Cepat dan rapi", order.getString("remark"));
        // Member index 0, the installer, now carries rating 5.
        assertEquals(5, new JSONArray(Backend.dump("members")).getJSONObject(0).getInt("rating"));
        // The finished order no longer counts as active for installer 1.
        assertTrue(post("/Installer/getActiveOrderCount.json", "memberId", "1").contains("\"count\":0"));
    }

    @Test
    public void aChangeTheOrderNoLongerAllowsIsRefused() throws Exception {
        placeOrder();
        signedIn("budi.teknisi@example.com");
        OrderDetailActivity installer = openDetail(1);
        // meanwhile the customer cancels
        moveOrder("4", "2", "1", "41");
        // The screen still offers processing, but the backend refuses. The status stays 41 and the
        // screen stays open.
        act(installer, R.id.fabOrderProcess, "Perubahan gagal!");
        assertEquals(41, status());
        assertFalse(installer.isFinishing());

        // a member who is no party of the order gets nothing
        assertTrue(post("/Order/getOrderDetail.json", "orderType", "2", "orderId", "2", "memberId", "2").contains("\"success\":false"));
    }

    @Test
    public void theTrackingScreenTakesTheInstallersFix() throws Exception {
        signedIn("budi.teknisi@example.com");
        // Location is granted before launch so the tracking screen can take the fix sent by
        // gpsFix.
        grantLocation();
        OrderTrackActivity track = launch(OrderTrackActivity.class, new Intent().putExtra("orderId", 1)
                .putExtra("data", "{\"src_lat\":-6.2088,\"src_lon\":106.8456,\"des_lat\":-6.195,\"des_lon\":106.83,\"installer_id\":1}"));
        // The simulated fix reaches Utils.getCurrentLocation, whose longitude is checked exactly.
        gpsFix(-6.2090, 106.8450);
        assertEquals(106.8450, Utils.getCurrentLocation().getLongitude(), 1e-9);
        assertFalse(track.isFinishing());
        track.finish();

        // Without the "data" extra, the tracking screen finishes at once.
        assertTrue(launch(OrderTrackActivity.class, new Intent()).isFinishing());
    }
}
