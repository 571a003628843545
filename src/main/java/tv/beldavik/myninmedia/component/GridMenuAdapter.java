/*
 * Backs a grid of menu entries with a caller-chosen column count, padding the JSON array with
 * blank entries so the last row is full. Entries whose "isMenu" is true get a title, a drawable
 * icon and a badge view. The badge TextView is stored by menu id, so other code can update it
 * through getBadge once the cell has been drawn. Taps report the entry's "id", not its grid
 * position, through the abstract onItemClick.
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;

public abstract class GridMenuAdapter extends BaseAdapter {
    Context mContext;
    JSONArray menuList;
    /**
     * Maps a menu id to the badge TextView of the most recently built cell for that id. It is
     * filled only as getView runs.
     */
    private HashMap<Integer, TextView> badgeViewList = new HashMap<Integer, TextView>();
    public GridMenuAdapter(Context c, JSONArray pMenuList,int columnCount) {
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
            item = (JSONObject) menuList.get(position);
        } catch (JSONException e) {

        }
        return item;
    }

    public long getItemId(int position) {
        return 0;
    }

    public TextView getBadge(int pMenuId) {
        // Returns null for an id whose cell has not been built yet.
        return badgeViewList.get(pMenuId);
    }
    // inflate a grid cell for the item; a recycled view is returned unchanged when it already
    // shows this entry
    public View getView(final int position, View convertView, ViewGroup parent) {
        View gridView;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null || convertView.getTag() != menuList.opt(position)) {
            try {
                gridView = inflater.inflate(R.layout.custom_item_menu_filler, parent, false);
                JSONObject menuItem = menuList.getJSONObject(position);


                // getBoolean throws when "isMenu" is absent. That lands in the catch below and
                // yields a blank view.
                if(menuItem.getBoolean("isMenu")) {
                    final int menuId = menuItem.getInt("id");
                    final String menuTitle = menuItem.getString("title");


                    gridView = inflater.inflate(R.layout.custom_item_menu, parent, false);
                    TextView titleView = (TextView) gridView.findViewById(R.id.menuTitle);
                    titleView.setText(menuItem.getString("title"));
                    ImageView iconView = (ImageView) gridView.findViewById(R.id.menuIcon);
                    // The "icon" value is used as a drawable resource id.
                    iconView.setImageResource(menuItem.getInt("icon"));

                    ViewGroup containerView = (ViewGroup) gridView.findViewById(R.id.menuContainer);
                    containerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the entry's "id", so subclasses receive that id rather than
                            // the grid position.
                            onItemClick(menuId);
                        }
                    });

                    TextView badgeView = (TextView) gridView.findViewById(R.id.menuBadge);
                    // A rebuilt cell for the same id overwrites the earlier badge reference, so
                    // getBadge always returns the newest one.
                    badgeViewList.put(menuId,badgeView);

                }

            } catch (Exception e) {
                gridView = new View(mContext);
                Log.d("", "Error render menu: " + e, e);

            }
            gridView.setTag(menuList.opt(position));
        } else {
            gridView = convertView;
        }

        return gridView;
    }

    public abstract void onItemClick(int position);
}
