/*
 * Shows one member's profile from the JSON that the base class fetches from
 * /Member/getMemberProfile.json. The "detail" object fills name, email, mobile and address. When
 * type_id is 2, an "installer" object fills a store card. A photo is loaded by Picasso, and a
 * "stats" array is rebuilt as numbered table rows. When the shown member matches the one held by
 * MemberProfile, two edit buttons open edit screens for a result, and a RESULT_OK answer to either
 * request calls reload, which fetches the JSON again and reapplies every field.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileDetailFragment extends ProfileDetailFragmentAbstract {

    public ProfileDetailFragment() {
        // The base class posts memberId to srcUrl in reload; setUrl can still replace this path
        // before the first request.
        srcUrl = "/Member/getMemberProfile.json";
    }

    @Override
    protected void onCreateViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void applyFields() {
        try {
            // A missing required key such as "detail", "name", "email" or "type_id" throws here or
            // below and jumps to the catch, so every later step, including the stats table and
            // edit buttons, is skipped for that pass.
            profile = jsonData.getJSONObject("detail");
            // installer keeps its previous value, null on the first pass, when the response has no
            // "installer" object.
            if (jsonData.has("installer"))
                installer = jsonData.getJSONObject("installer");

            //set profile
            ((TextView) rootView.findViewById(R.id.profile_name)).setText(profile.getString("name"));
            ((TextView) rootView.findViewById(R.id.profile_email)).setText(profile.getString("email"));
            // Optional fields: when a key is absent the view keeps whatever text it already had,
            // from the layout or an earlier pass.
            if (profile.has("mobile"))
                ((TextView) rootView.findViewById(R.id.profile_mobile)).setText(profile.getString("mobile"));
            if (profile.has("address"))
                ((TextView) rootView.findViewById(R.id.profile_address)).setText(profile.getString("address"));

            //if installer
            if (profile.getInt("type_id") == 2) {
                // The card is only ever made visible here, never hidden again, so it stays shown
                // once a type 2 profile has been applied.
                rootView.findViewById(R.id.card_installer).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.profile_store_name)).setText(installer.getString("store_name"));
                ((TextView) rootView.findViewById(R.id.profile_phone_other)).setText(installer.getString("phone_other"));
                ((TextView) rootView.findViewById(R.id.profile_store_address)).setText(installer.getString("address"));
            }

            //set picture
            CircleImageView circleImageView = (CircleImageView) rootView.findViewById(R.id.profile_image);
            // null when the member has no photo
            String url = profile.optString("photo_url", null);
            if (url != null) {
                Picasso.with(mContext)
                        .load(url)
                        .into(circleImageView);
            }

            //set status
            if (jsonData.has("stats")) {
                TableLayout tableStats = (TableLayout) rootView.findViewById(R.id.table_stats);
                // applyFields runs again each time the fragment is resumed or shown after loading,
                // so the old rows are cleared first; without this every pass would append another
                // copy of the stats.
                tableStats.removeAllViews();

                final JSONArray stats = jsonData.getJSONArray("stats");

                for (int i = 0; i < stats.length(); i++) {
                    TableRow row = new TableRow(getActivity());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT);

                    TextView rowNum = new TextView(getActivity());
                    // Rows are numbered from one: index 0 shows "1.", index 2 shows "3.".
                    rowNum.setText((i + 1) + ".");
                    rowNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // Ten dp of right padding separates the number from the status name; the count
                    // below gets twenty dp on its left.
                    rowNum.setPadding(0, 0, Utils.dipToPixels(10), 0);

                    TextView description = new TextView(getActivity());
                    description.setText(stats.getJSONObject(i).getString("status_name"));
                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    TextView value = new TextView(getActivity());
                    value.setText(stats.getJSONObject(i).getString("ct"));
                    value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    value.setPadding(Utils.dipToPixels(20), 0, 0, 0);

                    row.addView(rowNum);
                    row.addView(description);
                    row.addView(value);
                    // Inserting at index i keeps rows in array order, because the table was
                    // emptied and rows 0 to i-1 are already in place.
                    tableStats.addView(row, i);
                }
            }

            // Compares the id from the fragment arguments with the id of MemberProfile's profile;
            // only for the same member are the edit buttons shown and given listeners.
            if (memberId == MemberProfile.getProfile().getMemberId()) {
                //enable edit button
                rootView.findViewById(R.id.button_edit_member).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.button_edit_installer).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.button_edit_member).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent(mContext, ProfileDetailEdit.class);
                        // EDIT marks a member edit; onActivityResult matches it to refresh.
                        startActivityForResult(intent, ProfileDetailEdit.EDIT);
                    }
                });

                rootView.findViewById(R.id.button_edit_installer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent(mContext, ProfileInstallerEdit.class);
                        // ProfileInstallerEdit.EDIT is the request code that onActivityResult
                        // checks for the installer edit.
                        startActivityForResult(intent, ProfileInstallerEdit.EDIT);
                    }
                });
            }
        } catch (Exception e) {
            // Errors are logged at debug level and the view is left filled only up to the failing
            // step.
            Log.d(TAG, "Error applying the profile: " + e, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled edit, leaves the shown data as it
        // is.
        if ((requestCode == ProfileDetailEdit.EDIT) && (resultCode == Activity.RESULT_OK)) {
            // reload sends a new request even though initialized is already true; on success
            // applyFields rebuilds the view from the fresh JSON.
            this.reload();
        } else if ((requestCode == ProfileInstallerEdit.EDIT) && (resultCode == Activity.RESULT_OK)) {
            this.reload();
        }
    }
}
