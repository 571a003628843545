/*
 * Backs a four-column grid of channels given as a JSON array, padding the array with blank entries
 * so the last row is full. getView draws entries that carry "channel_id" with their name and a
 * logo loaded through Picasso. Every other entry, including the padding, gets an empty filler
 * cell. Taps on a channel cell reach the subclass through onItemClick with the grid position.
 */
package tv.beldavik.myninmedia.component;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;

public abstract class GridChannelAdapter extends BaseAdapter {
    Context mContext;
    JSONArray menuList;
    private final String TAG = GridChannelAdapter.class.getSimpleName() ;
    final int columnCount = 4;

    public GridChannelAdapter(Context c, JSONArray pMenuList) {
        mContext = c;
        this.menuList = pMenuList;
        // create dummy menu so column well fit
        int needCreate = columnCount-(pMenuList.length() % columnCount);
        if (needCreate>=columnCount) needCreate=0;
        try {
            for(int i=0; i<needCreate; i++) {

                JSONObject menuItem = new JSONObject();
                menuItem.put("title","");
                menuItem.put("isMenu",false);
                this.menuList.put(menuItem);

            }
        } catch (Exception e) {

        }

    }

    public int getCount() {
        return menuList.length();
    }

    public JSONObject getItem(int position) {
        JSONObject item=null;
        try {
            // A position out of range throws JSONException and yields null.
            item = (JSONObject) menuList.get(position);
        } catch (JSONException e) {

        }
        return item;
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate a grid cell for the item; a recycled view is returned unchanged when it already
    // shows this entry
    public View getView(final int position, View convertView, ViewGroup parent) {
        View gridView;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The tag is compared by reference, so a recycled view is reused only when it was built
        // for this same JSONObject instance.
        if (convertView == null || convertView.getTag() != menuList.opt(position)) {
            try {
                // The filler layout is the default cell. It is replaced below only for entries
                // that have a channel id.
                gridView = inflater.inflate(R.layout.custom_item_menu_filler, parent, false);
                JSONObject menuItem = menuList.getJSONObject(position);


                if(menuItem.has("channel_id")) {
                    final int menuId = menuItem.getInt("channel_id");
                    final String menuTitle = menuItem.getString("channel_name");


                    gridView = inflater.inflate(R.layout.custom_item_channel, parent, false);
                    TextView titleView = (TextView) gridView.findViewById(R.id.menuTitle);
                    titleView.setText(menuTitle);
                    ImageView iconView = (ImageView) gridView.findViewById(R.id.menuIcon);
                    Picasso.with(mContext).load(menuItem.getString("logo_url")).into(iconView);

                    ViewGroup containerView = (ViewGroup) gridView.findViewById(R.id.menuContainer);
                    containerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(position);
                        }
                    });

                }



            } catch (Exception e) {
                // A missing channel field or a failed load falls back to a blank view, so the grid
                // still gets a cell for this position.
                gridView = new View(mContext);
                Log.d(TAG, "Error render menu: " + e, e);

            }
            // Tagging the view with its entry lets a later call reuse it through the reference
            // check above.
            gridView.setTag(menuList.opt(position));
        } else {
            gridView = convertView;
        }

        return gridView;
    }

    public abstract void onItemClick(int position);
}
