/*
 * Shows one blog post as HTML in a WebView, taken from either of two intent extras. A "news" extra
 * holds the post's JSON and is rendered directly; otherwise an "id" extra triggers loadNews, which
 * requests that single post and hands the response text to renderContent. renderContent fills an
 * HTML template from the app assets with the post's title, content and reformatted date and loads
 * the result. With neither extra only the header card is shown. Network failures and error
 * statuses in loadNews end in an error dialog that finishes the activity.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.Utils;

public class NewsDetailActivity extends AppCompatActivity {
    private final String TAG = NewsDetailActivity.class.getSimpleName();
    Context mContext;
    /**
     * Looked up in onCreate before either render path, since renderContent writes into it.
     */
    WebView webView  = null;
    /**
     * Holds the post last parsed by renderContent.
     */
    JSONObject news = null;
    /**
     * Same input pattern as the list screen: a timestamp with no zone, of which parse reads only
     * the leading part the pattern covers.
     */
    final SimpleDateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    final SimpleDateFormat desDf = new SimpleDateFormat("dd MMM yy, HH:mm");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        mContext = this;
        webView =(WebView) findViewById(R.id.webView1);

        ViewGroup header = (ViewGroup) findViewById(R.id.custom_header);
        ImageView cardImage  = (ImageView) header.findViewById(R.id.card_item_img);
        cardImage.setImageResource(R.drawable.ic_latest_news);
        ((TextView) header.findViewById(R.id.card_item_title)).setText("Berita Terkini");
        ((TextView) header.findViewById(R.id.card_item_description)).setText("Informasi dan berita terkini seputar Beldavik.");


        // "news" is checked first, so an intent carrying both extras renders the passed JSON and
        // sends no request.
        if (getIntent().hasExtra("news")) {
            String stringData = getIntent().getStringExtra("news");
            renderContent(stringData);
        } else if (getIntent().hasExtra("id")) {
            // The default 0 is never used, because this branch runs only when the "id" extra
            // exists.
            int id = getIntent().getIntExtra("id", 0);
            loadNews(id);
        }
    }

    /**
     * Loads news from the blog URL
     * @param id <code>int</code> wp id
     */
    private void loadNews(int id) {
        // The id is appended as a path segment; for id 42 the URL is the blog_url resource
        // followed by "/42".
        String blogUrl = getString(R.string.blog_url)+"/"+id;

        // Shown before the request; both callback methods dismiss it at their end.
        final Dialog progressBar = Utils.createProgressDialog(mContext, false);
        progressBar.show();

        okhttp3.Callback callback = new okhttp3.Callback() {
            //==== async callback
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers network errors only; the dialog goes through runOnUiThread
                // because the callback may run off the main thread.
                Log.e(TAG, "Error get posts: "+e, e);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogUtils.createErrorDialog(mContext, "Koneksi gagal", "Gagal terhubung ke server, silahkan mencoba kembali", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                ((Activity)mContext).finish();
                            }
                        }).show();

                    }
                });
                progressBar.dismiss();
            }
            //=== success
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it is read once, before the status check, and
                // reused for logging and rendering.
                String responseText = response.body().string();
                Log.d(TAG, "Post response: " + responseText);
                try {
                    // An unknown post comes with an error status, shown by the dialog below.
                    if (!response.isSuccessful()) {
                        throw new IOException("No post, status " + response.code());
                    }
                    // renderContent only posts work to the UI thread, so errors in parsing the
                    // JSON or the template happen later and never reach this catch.
                    renderContent(responseText);
                } catch (Exception e) {
                    Log.e(TAG, "Error parse JSON: "+e, e);
                    (  (Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            DialogUtils.createErrorDialog(mContext, "Koneksi gagal", "Gagal terhubung ke server, silahkan mencoba kembali", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    ((Activity)mContext).finish();
                                }
                            }).show();

                        }
                    });

                }
                // Runs after either branch of the try, so the dialog is dismissed whether the post
                // was handed on or the error dialog was posted.
                progressBar.dismiss();
            }
        };
        // No query parameters are sent; the id is already in the path.
        HashMap<String,String> params = new HashMap<String, String>();
        Utils.jsonRequestGet(params, blogUrl , callback, false)
        ;}

    /**
     * Render news detail
     * @param stringData <code>String</code> json
     */
    private void renderContent(final String stringData) {
        // Posting the work with runOnUiThread lets both onCreate and the OkHttp callback call this
        // method, since the WebView may only be used on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {


                        // On the list path this is one element of the list's array, so both paths
                        // expect the same post object shape.
                        news =  new JSONObject(stringData);

                        InputStream in = getAssets().open("news_template.html");
                        // The template is decoded with the platform default charset, which on
                        // Android is UTF-8.
                        String template = IOUtils.toString(in, Charset.defaultCharset());
                        in.close();
                        // StrSubstitutor replaces ${content}, ${date} and ${title} in the template
                        // with these values and leaves placeholders with no matching key as they
                        // are.
                        Map<String, String> vals = new HashMap<String, String>();
                        Date newsDate = srcDf.parse(news.getString("date"));
                        // content.rendered is HTML and is inserted unescaped, so the post's markup
                        // becomes part of the page.
                        vals.put("content", news.getJSONObject("content").getString("rendered"));
                        vals.put("date", desDf.format(newsDate));
                        vals.put("title", news.getJSONObject("title").getString("rendered"));


                        StrSubstitutor substitutor = new StrSubstitutor(vals);
                        String html = substitutor.replace(template);
                        // With a base URL the HTML is taken as it is; '#' and '%' in a post stay text.
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    // Failures here are only logged; the WebView stays blank and no dialog
                    // appears.
                    Log.d(TAG, "Error while loading news! "+e, e);
                }
            }
        });
    }
}
