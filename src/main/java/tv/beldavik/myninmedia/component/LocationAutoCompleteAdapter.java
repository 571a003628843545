/*
 * Supplies address suggestions down to village level to an auto-complete field, fetched from the
 * server as the user types. The filter's background step calls findLocation, which posts the
 * device id and typed text to the location search endpoint and takes the reply's "rows" array.
 * publishResults installs that array as resultList for getCount, getItem and getView. Each row
 * shows the village as its title, with district, city, province and zip code as a two-line
 * description.
 */
package tv.beldavik.myninmedia.component;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DefaultInit;
import tv.beldavik.myninmedia.core.Utils;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private static final String TAG = LocationAutoCompleteAdapter.class.getSimpleName() ;
    /**
     * publishResults replaces this array as a whole. It stays empty until the first lookup that
     * returns rows.
     */
    private JSONArray resultList = new JSONArray();
    private static final int MAX_RESULTS = 10;

    public LocationAutoCompleteAdapter(Context pContext) {
        this.mContext = pContext;
    }

    @Override
    public int getCount() {
        return resultList.length();
    }

    @Override
    public JSONObject getItem(int index) {
        // Returns null for an index outside resultList; the thrown error is only logged.
        JSONObject item=null;
        try {
            item = resultList.getJSONObject(index);
        } catch (Exception err) {
                Log.d(TAG, "Error get item: " + err, err);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_location_list_item,
                    parent, false);
        }
        JSONObject item = getItem(position);
        try {
            TextView txt = (TextView)convertView.findViewById(R.id.title);
            // Lowercasing before WordUtils.capitalize turns upper-case names into title case, e.g.
            // "SUKAMAJU" becomes "Sukamaju".
            txt.setText(WordUtils.capitalize(item.getString("village").toLowerCase()));

            // E.g. district "KEBAYORAN BARU", city "JAKARTA SELATAN", prov "DKI JAKARTA" and zip
            // "12110" become "Kebayoran Baru, Jakarta Selatan" above "Dki Jakarta - 12110" after
            // capitalising, since WordUtils treats the newline and spaces as word breaks. Any
            // missing key throws and is caught, so the cell keeps its earlier text.
            String desc = item.getString("district")+", "+item.getString("city")+"\n"+item.getString("prov")+" - "+item.getString("zip");
            txt = (TextView)convertView.findViewById(R.id.description);
            txt.setText(WordUtils.capitalize(desc.toLowerCase()));

        } catch (Exception err) {
            Log.d(TAG, "Error get item: " + err, err);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            // Android runs this on a worker thread, so the blocking request in findLocation stays
            // off the UI thread. A null constraint returns count 0.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    JSONArray rows = findLocation(mContext, constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = rows;
                    filterResults.count = rows.length();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces resultList. An empty or failed lookup leaves
                // the old rows in place and only invalidates the list.
                if (results != null && results.count > 0) {
                    resultList = (JSONArray) results.values;


                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    private JSONArray findLocation(Context context, String keyword) {
        Log.d(TAG,"Start find location ....");
        JSONArray arrayRes = new JSONArray();

        String url = "/General/findLocation.json";

        HashMap<String,String> postData = new HashMap<>();
        postData.put("deviceId", DefaultInit.myDeviceId);
        postData.put("findText", keyword);

        try {
            // Blocking POST. Any failure, including a reply without "rows", is logged, and the
            // empty array created above is returned.
            JSONObject data = Utils.jsonRequestPostSync(postData,url);
            arrayRes = data.getJSONArray("rows");
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e,e);
        }

        return arrayRes;
    }
}
