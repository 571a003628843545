/*
 * Base for profile fragments: it reads position, memberId and layoutId from the arguments,
 * inflates that layout, and on first display posts memberId to srcUrl. The reply is stored in
 * jsonData and handed to the subclass's applyFields. Later displays skip the request and call
 * applyFields again on the stored data, so subclasses must handle being applied repeatedly.
 * Display is detected two ways: setMenuVisibility gates onResume through isActive, and
 * setUserVisibleHint starts loading directly once the view exists.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.Utils;

public abstract class ProfileDetailFragmentAbstract extends Fragment {
    protected final String TAG = ProfileDetailFragmentAbstract.class.getSimpleName();
    protected View rootView = null;
    protected int position = 0;
    protected boolean initialized = false;
    protected boolean isActive = true;
    protected JSONObject jsonData = null;
    protected JSONObject profile = null;
    protected JSONObject installer = null;
    protected int memberId = 0;
    protected String srcUrl = "";
    protected Context mContext;

    protected int iconResource;
    protected String label;
    protected JSONObject profileJson;

    /**
     * Always builds a ProfileDetailFragment; the other subclasses declare their own newInstance.
     * The three ints go into the arguments and are read back in onCreateView.
     */
    public static ProfileDetailFragmentAbstract newInstance(final int position, int memberId, final int layoutId) {
        ProfileDetailFragment f = new ProfileDetailFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("memberId", memberId);
        args.putInt("layoutId", layoutId);
        f.setArguments(args);
        return f;
    }

    /**
     * @param url the url to set
     */
    public ProfileDetailFragmentAbstract setUrl(final String url) {
        // Returns this so calls can be chained; it must run before the first reload to change
        // which path is requested.
        this.srcUrl = url;
        return this;
    }

    public void setIcon(int iconResource) {
        this.iconResource = iconResource;
    }

    public int getIconResource() {
        return this.iconResource;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mContext = getContext();
        Bundle args = getArguments();
        // getArguments must be non-null here, so a fragment created without arguments throws a
        // NullPointerException at this line.
        rootView = inflater.inflate(args.getInt("layoutId"), container, false);
        position = args.getInt("position");
        memberId = args.getInt("memberId");
        Log.d(TAG, "fragment position: " + this.position);
        return rootView;
    }

    protected abstract void onCreateViewFragment();

    @Override
    public void onResume() {
        super.onResume();

        // isActive starts true and is cleared by setMenuVisibility(false), so a resumed fragment
        // that is not the visible one does not load.
        if (isActive) {
            this.init();
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            //is visible
            Log.d(TAG, "Fragment # " + position + " is visible.");
            isActive = true;
        } else {
            //is not visible
            Log.d(TAG, "Fragment # " + position + " is not visible.");
            isActive = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView; with no view yet, nothing loads here and
        // onResume does it later.
        if (rootView != null) {
            if (isVisibleToUser) {
                this.init();
            }
        }
    }

    private void init() {
        // initialized is set only after a reply has been applied, so a failed or still pending
        // request leads to another reload on the next call.
        if (initialized) {
            //no need to reload, only reapply the fields
            applyFields();
        } else {
            reload();
        }
    }

    protected void reload() {
        Log.d(TAG, " Context: " + this.getActivity());

        try {
            final JsonCallback callback = new JsonCallback(getContext()) {
                @Override
                public void onSuccess(final JSONObject jsonObject) {
                    try {
                        jsonData = jsonObject;
                        applyFields();
                        // Set after applyFields, so an exception escaping applyFields leaves it
                        // false and the next init requests again.
                        initialized = true;
                    } catch (final Exception e) {
                        Log.e(TAG, "Error apply records! " + e, e);
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                }
            };

            HashMap<String, String> params = new HashMap<>();
            // memberId is sent as decimal text, for example 42 becomes "42".
            params.put("memberId", "" + memberId);
            Log.d(TAG, "URL: " + srcUrl);
            Utils.jsonRequestPost2(params, srcUrl, callback, null);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e, e);
        }
    }

    protected abstract void applyFields();
}
