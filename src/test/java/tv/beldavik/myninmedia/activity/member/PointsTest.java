/*
 * These tests redeem points. PointActivity shows the member's balance and a product grid, a
 * product opens PointProductDetailActivity, and its OK button runs the redemption against the
 * backend. openPoints waits until the balance text matches, so later steps see fetched data.
 * openProduct clicks a grid cell and follows the started detail screen. Backend tables are edited
 * between launches so that each refusal the app makes (unavailable product, too few points, sold
 * out, no address) is met in turn.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;

public class PointsTest extends AppTest {

    private PointProductDetailActivity openProduct(PointActivity points, String product) throws Exception {
        cell((ViewGroup) points.findViewById(R.id.productGrid), product).findViewById(R.id.menuContainer).performClick();
        return follow(points, PointProductDetailActivity.class);
    }

    /**
     * The points screen once it shows the balance the server holds.
     */
    private PointActivity openPoints(int productType, String balance) throws Exception {
        // productType 1 opens the customer catalogue and 2 the installer catalogue, as the last
        // test shows.
        PointActivity points = launch(PointActivity.class, new Intent().putExtra("productType", productType));
        waitUntil("the balance", showsText(points, R.id.point_value, balance));
        return points;
    }

    @Test
    public void redeemingAProductSpendsThePointsAndTheGridShowsTheNewBalance() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        PointActivity points = openPoints(1, "300");
        ViewGroup grid = (ViewGroup) points.findViewById(R.id.productGrid);
        // Remote receiver is the grid's product at position 1.
        assertEquals("Remote receiver", recycledTitle(grid, cell(grid, "Pulsa 10.000"), 1));
        PointProductDetailActivity remote = openProduct(points, "Remote receiver");
        click(remote, R.id.fab_ok);
        // An address product first asks to confirm the delivery address. The success dialog then
        // repeats the member's address.
        waitUntil("the address confirmation", alertTitled("Konfirmasi Penukaran!"));
        confirmAlert();
        waitUntil("the redeemed dialog", alertTitled("Penukaran poin berhasil"));
        assertTrue(latestAlert().getContentText().contains("Jl. Menteng Raya No. 8"));
        confirmAlert();
        assertTrue(remote.isFinishing());
        // The detail was started for a result. Passing its result code back to the grid makes the
        // grid reload the balance: 300 minus the 250 spent leaves 50.
        shadowOf(points).receiveResult(shadowOf(points).getNextStartedActivityForResult().intent,
                shadowOf(remote).getResultCode(), null);
        waitUntil("the new balance", showsText(points, R.id.point_value, "50"));
        // The redemption appends a point log for member 4 with -250.
        JSONArray log = new JSONArray(Backend.dump("point_logs"));
        JSONObject last = log.getJSONObject(log.length() - 1);
        assertEquals(-250, last.getInt("trx_point"));
        assertEquals(4, last.getInt("member_id"));
    }

    @Test
    public void productsTheMemberCannotHaveAreRefused() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        PointActivity points = openPoints(1, "300");
        // Antena parabola mini is refused on the client, before any redemption request.
        click(openProduct(points, "Antena parabola mini"), R.id.fab_ok);
        assertTrue(alertTitled("Barang tidak tersedia").call());

        // With only 50 points, the pulsa product is refused as unaffordable.
        Backend.load("members", Backend.dump("members").replace("\"point\":300", "\"point\":50"));
        points = openPoints(1, "50");
        click(openProduct(points, "Pulsa 10.000"), R.id.fab_ok);
        assertTrue(alertTitled("Poin tidak cukup").call());

        // the product ran out after the grid was shown: the server refuses
        Backend.reset();
        // The reset brings back 300 points and the product's available status.
        points = openPoints(1, "300");
        PointProductDetailActivity pulsa = openProduct(points, "Pulsa 10.000");
        // The product is marked sold out only after the detail screen loaded it. The client check
        // therefore passes, and what is tested is the server's refusal.
        Backend.load("products", Backend.dump("products").replace("\"status_id\":1,\"status_name\":\"Tersedia\",\"image_url\":\"\\/img\\/product_pulsa.png\"",
                "\"status_id\":2,\"status_name\":\"Habis\",\"image_url\":\"\\/img\\/product_pulsa.png\""));
        click(pulsa, R.id.fab_ok);
        assertTrue(alertTitled("Konfirmasi Penukaran").call());
        confirmAlert();
        waitUntil("the refusal", alertTitled("Penukaran poin gagal"));
        assertEquals("Produk Pulsa 10.000 tidak tersedia", latestAlert().getContentText());
        // The refusal leaves member 4's points (index 3) at 300.
        assertEquals(300, new JSONArray(Backend.dump("members")).getJSONObject(3).getInt("point"));
    }

    @Test
    public void addressProductsNeedAnAddressAndInstallersSeeTheirOwnProducts() throws Exception {
        // Dewi's address is replaced by null before sign-in. An address product then cannot be
        // redeemed, and the app sends her to ProfileDetailEdit.
        Backend.load("members", Backend.dump("members").replace("\"Jl. Menteng Raya No. 8, Jakarta Pusat\"", "null"));
        signedIn("dewi.pelanggan@example.com");
        PointActivity points = openPoints(1, "300");
        PointProductDetailActivity remote = openProduct(points, "Remote receiver");
        click(remote, R.id.fab_ok);
        assertTrue(alertTitled("Alamat rumah tidak tersedia").call());
        confirmAlert();
        assertEquals(ProfileDetailEdit.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());

        signedIn("budi.teknisi@example.com");
        PointActivity installerPoints = openPoints(2, "120");
        // Finding the installer's product by title checks that the installer catalogue, not the
        // customer one, is shown.
        cell((ViewGroup) installerPoints.findViewById(R.id.productGrid), "Paket alat pasang");
        // its one product and the filler beside it
        assertEquals(2, ((GridView) installerPoints.findViewById(R.id.productGrid)).getAdapter().getCount());
    }
}
