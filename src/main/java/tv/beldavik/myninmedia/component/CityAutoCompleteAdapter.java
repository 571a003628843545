/*
 * Supplies city suggestions to an auto-complete field by asking the server as the user types. The
 * Filter's background step calls findLocation, which posts the device id and the typed text to the
 * city search endpoint and returns the reply's "rows" array. publishResults then puts that array
 * into resultList, which getCount, getItem and getView all read. Each row is shown as a
 * title-cased city name above its province.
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

public class CityAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private static final String TAG = CityAutoCompleteAdapter.class.getSimpleName() ;
    /**
     * Rows shown in the dropdown. publishResults replaces the whole array, and it starts empty, so
     * getCount is 0 until the first lookup that returns rows.
     */
    private JSONArray resultList = new JSONArray();
    private static final int MAX_RESULTS = 10;

    public CityAutoCompleteAdapter(Context pContext) {
        this.mContext = pContext;
    }

    @Override
    public int getCount() {
        return resultList.length();
    }

    @Override
    public JSONObject getItem(int index) {
        // Returns null when index is outside resultList, because getJSONObject throws and the
        // error is only logged.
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
            // Lowercasing first makes WordUtils.capitalize give title case, e.g. "JAKARTA SELATAN"
            // becomes "Jakarta Selatan". A null item or a missing key throws here and is caught
            // below, which leaves a recycled view showing its earlier text.
            txt.setText(WordUtils.capitalize(item.getString("city").toLowerCase()));

            String desc = item.getString("prov");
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
            // Android runs this on the Filter's worker thread, so the blocking server call in
            // findLocation does not stall the UI. A null constraint leaves count at 0.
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
                // Only a non-empty result replaces resultList. An empty or failed lookup keeps the
                // previous rows and only tells the list to invalidate.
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

        String url = "/General/findCity.json";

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
