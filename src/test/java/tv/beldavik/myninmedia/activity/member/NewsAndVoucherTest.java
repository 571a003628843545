/*
 * These tests cover the news list, the news detail and the voucher screen against the local
 * backend. pageLoaded and page read what NewsDetailActivity last handed to its WebView through
 * Robolectric's shadow: the first serves as a wait condition, the second returns the HTML. Tests
 * change backend tables with dump and load before a screen is launched, so the app fetches the
 * changed data.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;

public class NewsAndVoucherTest extends AppTest {

    /**
     * This becomes true once loadDataWithBaseURL has been called on the detail's WebView. page
     * must only be called after it holds, because before then the last load is null.
     */
    private static Callable<Boolean> pageLoaded(final NewsDetailActivity detail) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL() != null;
            }
        };
    }

    private static String page(NewsDetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newsListShowsThePostsOfItsCategoriesAndOpensOne() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        String posts = Backend.dump("posts");
        // This strips the featured image (news_2.png) from one post. The next assertion proves the
        // replace matched, so a changed fixture fails here rather than letting the picture check
        // pass for the wrong reason.
        Backend.load("posts", posts.replace(",\"better_featured_image\":{\"source_url\":\"\\/img\\/news_2.png\"}", ""));
        assertNotEquals(posts, Backend.dump("posts"));
        final NewsActivity news = launch(NewsActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) news.findViewById(R.id.recycler_list);
        waitUntil("the posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getChildCount() == 2;
            }
        });
        // the row showing a picture, handed to the post without one, shows none
        final ImageView picture = (ImageView) list.getChildAt(1).findViewById(R.id.news_image);
        // The second row must finish loading its picture before it is rebound. Otherwise a null
        // drawable would prove nothing.
        waitUntil("the picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
        // This rebinds the second row's holder to position 0, the post without a picture. That
        // must leave the image empty.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        list.getAdapter().bindViewHolder(row, 0);
        assertNull(picture.getDrawable());
        // Binding the holder back to position 1 restores the row, so the title checks below read
        // the list as displayed.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("Tukar poin dengan hadiah menarik", ((TextView) list.getChildAt(0).findViewById(R.id.news_title)).getText().toString());
        assertEquals("Siaran TV digital sudah menjangkau Jawa", ((TextView) list.getChildAt(1).findViewById(R.id.news_title)).getText().toString());

        // Clicking the second card passes the whole post as a JSON string in the "news" extra. Its
        // id is 101.
        list.getChildAt(1).findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(101, new JSONObject(opened.getStringExtra("news")).getInt("id"));
        NewsDetailActivity detail = launch(NewsDetailActivity.class, opened);
        waitUntil("the post", pageLoaded(detail));
        assertTrue(page(detail).contains("<h1>Siaran TV digital sudah menjangkau Jawa</h1>"));
        // The post's date appears in the page as "01 Dec 26, 08:30".
        assertTrue(page(detail).contains("01 Dec 26, 08:30"));
        assertTrue(page(detail).contains("antena parabola mini di seluruh Jawa"));
    }

    @Test
    public void aNotifiedPostIsFetchedByIdAndAnUnreachableServerSaysSo() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // Given only an integer "id" extra, as a notification would send, the detail screen
        // fetches post 102 itself.
        NewsDetailActivity detail = launch(NewsDetailActivity.class, new Intent().putExtra("id", 102));
        waitUntil("the post", pageLoaded(detail));
        assertTrue(page(detail).contains("Tukar poin dengan hadiah menarik"));

        // With the backend stopped, the list screen shows "Koneksi gagal" and finishes once that
        // alert is confirmed.
        Backend.stop();
        NewsActivity news = launch(NewsActivity.class, new Intent());
        waitUntil("the connection dialog", alertTitled("Koneksi gagal"));
        confirmAlert();
        assertTrue(news.isFinishing());
    }

    @Test
    public void voucherScreenShowsThePointsTheServerHolds() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // The customer's seeded 300 points are raised to 1250. The screen must show them with a
        // dot as thousands separator: "1.250".
        Backend.load("members", Backend.dump("members").replace("\"point\":300", "\"point\":1250"));
        VoucherActivity voucher = launch(VoucherActivity.class, new Intent());
        waitUntil("the points", showsText(voucher, R.id.point_value, "1.250"));
    }
}
