/*
 * Fetches banners for a placement from /Banner/getBanner.json and shows them either as slides in a
 * SliderLayout or as one image inside a container view. Both load methods build a JsonCallback,
 * send placement and size as string parameters through Utils.jsonRequestGetCached, and fill the
 * views when the response arrives. Each banner object must carry banner_url. When it also has
 * click_action with click_action_type equal to openurl, tapping it opens that address through
 * actionOpenUrl. The Context given to the constructor builds the slider views and callbacks and
 * starts the viewer activity.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerUtils {

    private final String TAG = BannerUtils.class.getSimpleName();

    /**
     * Kept for the object's whole lifetime, because actionOpenUrl starts activities with it
     * whenever a banner is tapped.
     */
    private Context mContext = null;

    public BannerUtils(Context context) {
        mContext = context;
    }

    /**
     * Size is sent as a decimal string, so 3 becomes "3".
     */
    public void load(final SliderLayout sliderShow,String placement,int size) {
        final JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Clearing first makes a repeated load replace the slides instead of appending
                    // to them.
                    sliderShow.removeAllSliders();

                    final JSONArray bannerList = jsonObject.getJSONArray("banner");
                    for (int i=0;i<bannerList.length();i++) {
                        final JSONObject banner = bannerList.getJSONObject(i);

                        DefaultSliderView sliderImage = new DefaultSliderView(mContext);

                        final String bannerUrl = banner.getString("banner_url");

                        // set the slide image
                        sliderImage
                            .image(bannerUrl);

                        // A banner with click_action but no click_action_type makes getString
                        // throw. This inner catch logs it and the slide is still added, only
                        // without a click listener. Types other than openurl also get no listener.
                        try {
                            if(banner.has("click_action")) {
                                String clickActionType = banner.getString("click_action_type");
                                if (clickActionType.equals("openurl")) {
                                    final String clickAction = banner.getString("click_action");
                                    sliderImage
                                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                            @Override
                                            public void onSliderClick(BaseSliderView slider) {
                                                actionOpenUrl(clickAction);
                                            }
                                        });
                                }
                            }
                        } catch (Exception ex) {
                            Log.d(TAG,"Error click action! " + ex,ex);
                        }

                        sliderShow.addSlider(sliderImage);
                    }

                } catch (Exception ex) {
                    // A missing banner array or banner_url stops the loop here. Slides added
                    // before the failing entry stay in the slider.
                    Log.d(TAG,"Error load banner: " + ex,ex);
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };

        HashMap<String,String> params = new HashMap<>();
        params.put("placement",placement);
        params.put("size",size + "");

        Utils.jsonRequestGetCached(params, "/Banner/getBanner.json", callback,false,60);
    }

    /**
     * Requests one banner (size "1") and keeps the container hidden from the start. It becomes
     * visible only after Picasso has loaded an image, so a failed request or failed image leaves
     * it hidden.
     */
    public void load(final ImageView imageView, final ViewGroup viewGroup, String placement) {
        viewGroup.setVisibility(View.GONE);

        final JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The ImageView is made visible while its container is still hidden, so
                    // nothing appears until an image loads.
                    imageView.setVisibility(View.VISIBLE);

                    final JSONArray bannerList = jsonObject.getJSONArray("banner");
                    // If the response still holds several banners, each is loaded into the same
                    // ImageView. Picasso cancels an earlier request for the same target, so the
                    // last one requested is what shows, and each successful load replaces the
                    // container's click listener.
                    for (int i=0;i<bannerList.length();i++) {
                        final JSONObject banner = bannerList.getJSONObject(i);

                        final String bannerUrl = banner.getString("banner_url");

                        Picasso.with(getContext()).load(bannerUrl).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG,"Banner loaded!");

                                viewGroup.setVisibility(View.VISIBLE);

                                // add click action
                                viewGroup.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d(TAG,"Banner clicked!");

                                        try {
                                            // The click action is read when the container is
                                            // tapped, not when it loads. A missing
                                            // click_action_type is logged and the tap does
                                            // nothing.
                                            if(banner.has("click_action")) {
                                                String clickActionType = banner.getString("click_action_type");
                                                if (clickActionType.equals("openurl")) {
                                                    final String clickAction = banner.getString("click_action");
                                                    actionOpenUrl(clickAction);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.d(TAG,"Error click action! " + ex,ex);
                                        }
                                    }
                                });
                            }

                            // Only logged; the container keeps the visibility it already had.
                            @Override
                            public void onError() {
                                Log.d(TAG,"Banner error load!");
                            }
                        });
                    }

                } catch (Exception ex) {
                    Log.d(TAG,"Error load banner: " + ex,ex);
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };

        HashMap<String,String> params = new HashMap<>();
        params.put("placement",placement);
        params.put("size","1");

        Utils.jsonRequestGetCached(params, "/Banner/getBanner.json", callback,false,60);
    }

    /**
     * Opens the address with ACTION_VIEW in whatever app handles it. When none does or the URI
     * cannot be started, the exception is logged and nothing else happens.
     */
    private void actionOpenUrl(String url) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Log.d(TAG,"Error banner: " + ex,ex);
        }
    }
}
