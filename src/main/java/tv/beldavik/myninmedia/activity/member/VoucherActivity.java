/*
 * Shows the voucher screen with the member's current point balance. The member profile is reloaded
 * first, and when that completes the formatted point value is written into point_value.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class VoucherActivity extends AppCompatActivity {
    Context mContext = null;
    TextView pointView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        mContext = this;

        Utils.buildHeader(this, "Voucher Beldavik", "Tukarkan poin Anda dengan voucher dari merchant yang telah menjadi rekanan Beldavik.", R.drawable.ic_coupon);
        pointView = findViewById(R.id.point_value);

        // Reload the member profile, then show its point
        MemberProfile.reload(this, new Runnable() {
            @Override
            public void run() {
                // Views may only be changed on the main thread. runOnUiThread runs the update
                // immediately when already there, and otherwise posts it to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile is read only after the reload callback fires, so the text
                        // shows the refreshed value rather than a cached one.
                        pointView.setText(Utils.createCurrencyFormatter(MemberProfile.getProfile().getPoint()));
                    }
                });
            }
        });
    }
}
