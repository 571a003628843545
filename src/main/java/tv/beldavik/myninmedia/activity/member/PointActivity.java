/*
 * Shows the member's point balance and a two-column grid of point products of one type, and
 * refreshes the balance when a product detail screen returns RESULT_OK. onCreate reads productType
 * from the intent, defaulting to 1, then starts reloadPoint and getProductList. reloadPoint
 * reloads the member profile and writes the formatted point value on the UI thread. getProductList
 * posts typeId and, on success, stores the rows in productList and calls reloadGrid, whose adapter
 * opens PointProductDetailActivity for a tapped row.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.component.ExpandableHeightGridView;
import tv.beldavik.myninmedia.component.GridPointProductAdapter;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class PointActivity extends AppCompatActivity {

    ExpandableHeightGridView gridview;
    GridPointProductAdapter gridMenuAdapter;
    Context mContext;

    private final String TAG = PointActivity.class.getSimpleName();

    /**
     * Null until the first successful product request; reloadGrid does nothing while it is null.
     */
    JSONArray productList = null;
    int productType = 1;

    TextView pointView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        mContext = this;

        productType = getIntent().getIntExtra("productType", 1);

        pointView = (TextView) findViewById(R.id.point_value);
        reloadPoint();

        gridview = (ExpandableHeightGridView) findViewById(R.id.productGrid);
        gridview.setExpanded(true);
        gridview.setNumColumns(2);
        // Returning true for ACTION_MOVE consumes drag gestures so the grid itself does not
        // scroll, while taps and other actions pass through to the grid.
        gridview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }

        });


        getProductList();
    }

    private void reloadPoint() {
        MemberProfile.reload(this, new Runnable() {
            @Override
            public void run() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pointView.setText(Utils.createCurrencyFormatter( MemberProfile.getProfile().getPoint()));
                    }
                });
            }
        });
    }


    private void reloadGrid() {
        if (productList != null) {
            Log.d(TAG, "Grid items reloaded!");
            gridMenuAdapter = new GridPointProductAdapter(this, productList) {
                @Override
                public void onItemClick(final int i) {
                    try {

                        // The row is read from the activity's productList at click time using the
                        // index the adapter reports; a bad index throws and the tap does nothing.
                        final JSONObject item = PointActivity.this.productList.getJSONObject(i);

                        Intent intent = new Intent(PointActivity.this.mContext, PointProductDetailActivity.class);
                        intent.putExtra("itemJson", item.toString());
                        // The request code is matched in onActivityResult to refresh the point
                        // balance.
                        startActivityForResult(intent, PointProductDetailActivity.ACTION_PRODUCT_DETAIL);
                    } catch (Exception e) {

                    }
                }
            };

            gridview.setAdapter(gridMenuAdapter);
        }
    }

    private void getProductList() {
        final JsonCallback cb = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Replaces any earlier list; a response without "rows" is logged and leaves
                    // the grid unchanged.
                    productList = jsonObject.getJSONArray("rows");
                    Log.i(TAG, "Found product: " + productList.length());


                    reloadGrid();
                } catch (Exception e) {
                    Log.e(TAG, "Error while generating channel: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        HashMap<String, String> data = new HashMap<>();
        // The product type goes as a string, so the default type 1 sends typeId=1.
        data.put("typeId", "" + productType);

        Utils.jsonRequestPost2(data, "/Point/getProducts.json", cb, null, true);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only a product detail result with RESULT_OK refreshes the balance; the product grid is
        // not reloaded.
        if (reqCode == PointProductDetailActivity.ACTION_PRODUCT_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPoint();
            }
        }
    }
}
