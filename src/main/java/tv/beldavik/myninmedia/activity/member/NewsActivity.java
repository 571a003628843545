/*
 * Shows a scrollable list of blog posts fetched from the server and opens the chosen post in
 * NewsDetailActivity. onCreate fills the header card, gives the RecyclerView a vertical
 * LinearLayoutManager and then calls getPosts, which sends one GET request with a progress dialog
 * showing. The OkHttp callback parses the body as a JSON array and switches to the UI thread to
 * install a NewsListAdapter over it; a network or parse failure shows an error dialog whose button
 * closes the activity. The adapter binds each post's title, reformatted date and featured image,
 * and passes the post's JSON as the "news" extra when a card is tapped.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.Utils;

public class NewsActivity extends AppCompatActivity {
    private final String TAG = NewsActivity.class.getSimpleName();
    /**
     * Holds this activity; the callbacks cast it back to Activity to reach runOnUiThread and
     * finish, so it must be set in onCreate before getPosts runs.
     */
    Context mContext;
    private RecyclerView recyclerList;
    private NewsListAdapter  recyclerListAdapter;

    /**
     * Static, so every instance shares it; each onCreate rewrites it from the blog_url string
     * resource, and getPosts reads it, so it must be assigned before that call.
     */
    static String blogUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mContext = this;
        blogUrl = getString(R.string.blog_url);
        // The header's image and two texts are looked up inside the header view group, so they
        // resolve to its own children and not to other views with the same ids.
        ViewGroup header = (ViewGroup) findViewById(R.id.custom_header);
        ImageView cardImage  = (ImageView) header.findViewById(R.id.card_item_img);
        cardImage.setImageResource(R.drawable.ic_latest_news);
        ((TextView) header.findViewById(R.id.card_item_title)).setText("Berita Terkini");
        ((TextView) header.findViewById(R.id.card_item_description)).setText("Informasi dan berita terkini seputar Beldavik.");


        Log.d(TAG, "Blog URL: "+blogUrl);
        //========= create the layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerList = (RecyclerView) findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(mLayoutManager);
        // No adapter is set here; the list stays empty until getPosts's callback installs one.
        getPosts();
    }

    /// get posts
    private void  getPosts() {
        // Final so both callback methods can dismiss it; it is shown before the request is sent.
        final Dialog   progressBar = Utils.createProgressDialog(mContext, false);
        progressBar.show();
        okhttp3.Callback callback = new okhttp3.Callback() {
            //==== async callback
            @Override
            public void onFailure(Call call, IOException e) {
                // The error dialog is posted through runOnUiThread because the callback may run
                // off the main thread; tapping its button dismisses it and finishes the activity,
                // so no empty list stays on screen.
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
                // OkHttp's ResponseBody.string() consumes the body, so the text is read once and
                // kept for both logging and parsing.
                String responseText = response.body().string();
                Log.d(TAG, "Post response: " + responseText);
                try {
                    // The HTTP status is not checked here; any body that is not a JSON array, such
                    // as an error object, makes this constructor throw and leads to the same error
                    // dialog as a network failure.
                    final JSONArray  posts = new JSONArray(responseText);
                    // toString(4) pretty-prints with four-space indentation, for the log only.
                    Log.d(TAG, "Posts: "+posts.toString(4));

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // posts is final so the Runnable can capture it; the adapter is
                            // created and set on the UI thread because views may only be changed
                            // there.
                            recyclerListAdapter = new NewsListAdapter(mContext, posts);
                            recyclerList.setAdapter(recyclerListAdapter);

                        }
                    });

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
                // Reached after either branch of the try, so the dialog closes whether the list
                // was shown or the error dialog was posted.
                progressBar.dismiss();
            }
        };
        HashMap<String,String> params = new HashMap<String, String>();
        // The three comma-separated values are passed unchanged to Utils.jsonRequestGet under the
        // "categories" key.
        params.put("categories", "2,3,4");
        Utils.jsonRequestGet(params, blogUrl , callback, false)
        ;
    }

    //=== adapter for news list
    private class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.MyViewHolder> {


        /**
         * The parsed post array; it is not null once the adapter exists, because the adapter is
         * only built after parsing succeeded.
         */
        JSONArray  itemList = null;
        /**
         * Reads the post's "date" as a timestamp with no zone; SimpleDateFormat.parse reads only
         * as much leading text as the pattern needs, so trailing fractional seconds or an offset
         * are ignored.
         */
        final SimpleDateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        /**
         * Output: two-digit day, month abbreviated in the device locale, two-digit year, then
         * 24-hour time.
         */
        final SimpleDateFormat desDf = new SimpleDateFormat("dd MMM yy, HH:mm");
        /**
         * The adapter keeps its own mContext, which shadows the activity's field of the same name
         * inside this class.
         */
        public NewsListAdapter(Context mContext, JSONArray itemList) {
            this.mContext = mContext;
            this.itemList =itemList;
        }
        private Context mContext;

        /**
         * Keeps the inflated row root so onBindViewHolder can find the card inside it.
         */
        public class MyViewHolder  extends RecyclerView.ViewHolder {
            View itemView = null;
            public View getView() {
                return itemView;
            }

            public MyViewHolder(View view) {
                super(view);
                itemView = view;

            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself; the parent is still
            // passed so the row's layout parameters are resolved.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_item_news, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            try {
                // getJSONObject and getString throw when a key is missing or has the wrong type,
                // so a post without title.rendered or date stops binding here and goes to the
                // outer catch.
                final JSONObject item = itemList.getJSONObject(position);
                CardView itemContainer = (CardView) holder.getView().findViewById(R.id.card_view);
                ((TextView)itemContainer.findViewById(R.id.news_title)).setText(item.getJSONObject("title").getString("rendered"));
                Date newsDate = srcDf.parse(item.getString("date"));
                ((TextView)itemContainer.findViewById(R.id.news_date)).setText(desDf.format(newsDate));

                final ViewGroup imageContainer  = (ViewGroup) itemContainer.findViewById(R.id.news_image_container);
                try {
                    // A post without a better_featured_image object or its source_url throws here
                    // and lands in the catch below, which cancels any pending load and clears the
                    // image view.
                    String photoUrl = item.getJSONObject("better_featured_image").getString("source_url");
                    Log.d(TAG, "Image URL: "+photoUrl);
                    if (photoUrl!=null ) {
                        // Picasso loads into the row's image view; on success the progress bar in
                        // the same container is hidden.
                        Picasso.with(mContext).load(photoUrl).into((ImageView) imageContainer.findViewById(R.id.news_image), new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                ((ProgressBar) imageContainer.findViewById(R.id.news_image_progress)).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error load image news: "+e, e);
                    // no picture of a post shown before in this recycled row
                    Picasso.with(mContext).cancelRequest((ImageView) imageContainer.findViewById(R.id.news_image));
                    ((ImageView) imageContainer.findViewById(R.id.news_image)).setImageDrawable(null);
                }

                // item is final so the listener captures this post; binding a recycled row
                // replaces its previous listener.
                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "News clicked!");
                        // The whole post travels as a JSON string in the "news" extra, so
                        // NewsDetailActivity renders it without a second request.
                        Intent intent = new Intent(mContext, NewsDetailActivity.class);
                        intent.putExtra("news",  item.toString());
                        // This is the outer activity's startActivity, reachable because
                        // NewsListAdapter is a non-static inner class.
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                // Binding errors are only logged; the row keeps whatever was set before the
                // failure.
                e.printStackTrace();
                Log.e(TAG, "Error: "+e, e);
            }


        }

        @Override
        public int getItemCount() {
            // One row per array element; an empty array gives an empty list with no message.
            return itemList.length();

        }
    }
}
