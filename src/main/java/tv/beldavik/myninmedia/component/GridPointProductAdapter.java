/*
 * Backs a two-column grid of products priced in points, taken from a JSON array that is padded
 * with blank entries so the last row is full. getView draws entries carrying "product_id" with
 * name, point price, status and an image loaded by Picasso. Any other entry gets an empty filler
 * cell. A tap on a product cell gives its grid position to the subclass through onItemClick, and
 * the subclass can read the entry back with getItem.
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
import tv.beldavik.myninmedia.core.Utils;

public abstract class GridPointProductAdapter extends BaseAdapter {
    Context mContext;
    JSONArray menuList;
    final int columnCount = 2;
    public GridPointProductAdapter(Context c, JSONArray pMenuList) {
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
            // A position out of range yields null.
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

        // The entry is matched by reference, so a recycled view is kept only if it was tagged with
        // this exact JSONObject.
        if (convertView == null || convertView.getTag() != menuList.opt(position)) {
            try {
                JSONObject menuItem = menuList.getJSONObject(position);


                if(menuItem.has("product_id")) {
                    final int menuId = menuItem.getInt("product_id");
                    final String menuTitle = menuItem.getString("product_name");


                    gridView = inflater.inflate(R.layout.custom_item_product, parent, false);
                    TextView titleView = (TextView) gridView.findViewById(R.id.menuTitle);
                    titleView.setText(menuTitle);

                    TextView costView = (TextView) gridView.findViewById(R.id.pointCost);
                    // point_price is read as a long, formatted by Utils.createCurrencyFormatter
                    // and followed by the points unit text.
                    costView.setText(Utils.createCurrencyFormatter(menuItem.getLong("point_price")) + " poin");

                    TextView statusView = (TextView) gridView.findViewById(R.id.productStatus);
                    statusView.setText("Status: "+menuItem.getString("status_name"));

                    ImageView iconView = (ImageView) gridView.findViewById(R.id.menuIcon);
                    Picasso.with(mContext).load(menuItem.getString("image_url")).into(iconView);

                    ViewGroup containerView = (ViewGroup) gridView.findViewById(R.id.menuContainer);
                    containerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(position);
                        }
                    });

                } else {
                    // Padding entries and any entry without product_id get the empty filler
                    // layout.
                    gridView = inflater.inflate(R.layout.custom_item_menu_filler, parent, false);
                }

            } catch (Exception e) {
                // Any missing field on a product entry makes the whole cell a blank view.
                gridView = new View(mContext);
                Log.d("", "Error render menu: " + e, e);

            }
            // The tag stores the entry for the reuse check at the top of the method.
            gridView.setTag(menuList.opt(position));
        } else {
            gridView = convertView;
        }

        return gridView;
    }

    public abstract void onItemClick(int position);
}
