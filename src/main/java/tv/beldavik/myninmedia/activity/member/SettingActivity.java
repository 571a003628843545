/*
 * Shows a settings screen with two card entries, each filled in by createSettingMenu from a layout
 * group found by id. The profile card opens the profile editor. The technician card checks the
 * current member profile when it is tapped: installers get the technician profile screen, everyone
 * else gets an error dialog.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.installer.InstallerProfileActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.MemberProfile;

public class SettingActivity extends AppCompatActivity {
    final String TAG = SettingActivity.class.getSimpleName();
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The anonymous listeners below use mContext to build intents, because inside them "this"
        // is the listener, not the activity.
        mContext = this;

        createSettingMenu(R.id.item_profile, R.drawable.ic_home_user, "Profil", "Ubah profile Anda, dan lengkapi data pribadi.", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileDetailEdit.class);
                startActivity(intent);
            }
        });
        createSettingMenu(R.id.item_installer, R.drawable.ic_home_installer, "Profil Teknisi", "Ubah profile teknisi Anda, dan lengkapi data pribadi / tempat usaha.", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is read at tap time, so the check follows the profile as it is then,
                // not as it was when the screen was created.
                if ( MemberProfile.getProfile().isInstaller() ) {
                    Intent intent = new Intent(mContext, InstallerProfileActivity.class);
                    startActivity(intent);
                } else {
                    DialogUtils.createErrorDialog(SettingActivity.this, "Khusus teknisi", "Menu ini hanya untuk teknisi.", null).show();
                }
            }
        });
    }

    /**
     * Finds the group by id, then its children by fixed ids. Every item layout must therefore
     * contain card_item_img, card_item_title, card_item_description and card_view, or the cast or
     * call on a null view throws. The click listener is attached to the card_view child, not to
     * the group.
     */
    private ViewGroup createSettingMenu(int id, int icon, String title, String desc, View.OnClickListener onClick ) {
        ViewGroup grp = (ViewGroup) findViewById(id);

        ImageView img = (ImageView) grp.findViewById(R.id.card_item_img);
        img.setImageResource(icon);

        ((TextView) grp.findViewById(R.id.card_item_title)).setText(title);
        ((TextView) grp.findViewById(R.id.card_item_description)).setText(desc);
        grp.findViewById(R.id.card_view).setOnClickListener(onClick);

        return grp;
    }

    private void menuNoAction() {
        // No click listener is passed, so the dialog keeps its own default button behaviour.
        DialogUtils.createInfoDialog(mContext, "Layanan tidak tersedia", "Untuk sementara layanan ini masih belum tersedia.", null).show();
    }

}
