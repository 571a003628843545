/*
 * Tab for members who are not installers. A header card invites them to become one, and a floating
 * button opens InstallerFormActivity for a result. When the form returns
 * ACTION_BECOME_INSTALLER_SUCCESS, a confirmation dialog is shown. Its OK button swaps this
 * fragment for Main2InstallerFragment and starts the installer tutorial.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.TutorialActivity;
import tv.beldavik.myninmedia.activity.installer.InstallerFormActivity;
import tv.beldavik.myninmedia.activity.installer.Main2InstallerFragment;
import tv.beldavik.myninmedia.core.DialogUtils;

public class Main2NonInstallerFragment extends Fragment {

    private final String TAG = Main2NonInstallerFragment.class.getSimpleName();

    private static final String ARG_ACTIVITY = "parent_activity";

    /**
     * Used with startActivityForResult on the fragment itself, so the form's result comes back to
     * this fragment's onActivityResult.
     */
    public static final int REQUEST_BECOME_INSTALLER = 32993;

    FloatingActionButton fab = null;

    private Activity parentActivity;

    public Main2NonInstallerFragment() {
    }

    /**
     * No arguments are set on the new fragment.
     */
    public static Main2NonInstallerFragment newInstance() {
        Main2NonInstallerFragment fragment = new Main2NonInstallerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main2noninstaller, container, false);

        ViewGroup header = (ViewGroup)rootView.findViewById(R.id.custom_header);
        ImageView img = (ImageView)header.findViewById(R.id.card_item_img);
        img.setImageResource(R.drawable.ic_installer);

        TextView title = (TextView)header.findViewById(R.id.card_item_title);
        title.setText(getString(R.string.main_installer_become_installer_title));

        TextView description = (TextView)header.findViewById(R.id.card_item_description);
        description.setText(getString(R.string.main_installer_become_installer_description));

        final ViewGroup cardItemContainer = (ViewGroup)rootView.findViewById(R.id.card_item_container);
        // Posted, so requestLayout runs once the view hierarchy is attached and processed, not
        // during inflation.
        cardItemContainer.post(new Runnable() {
            @Override
            public void run() {
                cardItemContainer.requestLayout();
            }
        });

        fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), InstallerFormActivity.class);
                // Any form result other than ACTION_BECOME_INSTALLER_SUCCESS leaves this tab as it
                // is.
                startActivityForResult(intent, REQUEST_BECOME_INSTALLER);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // fab is assigned in onCreateView, which runs before onStart and onResume, so it is set
        // here. It always ends up VISIBLE.
        fab.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same toggle as in onResume. It runs earlier in the lifecycle and also leaves the button
        // VISIBLE.
        fab.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs every result that reaches this fragment, including ones with other request codes.
        Log.d(TAG,"OK imback! "+requestCode+" - "+resultCode);
        if(requestCode==REQUEST_BECOME_INSTALLER){
            // ACTION_BECOME_INSTALLER_SUCCESS from InstallerFormActivity means the account became an
            // installer; any other result is ignored.
            if(resultCode== InstallerFormActivity.ACTION_BECOME_INSTALLER_SUCCESS){
                DialogUtils.createOkDialog(getActivity(),"Perubahan akun berhasil",
                        "Saat ini anda sudah menjadi teknisi/installer, anda akan bisa menerima penawaran pemasangan dari pelanggan.",
                        new SweetAlertDialog.OnSweetClickListener(){
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();

                                // Swaps this fragment out of R.id.root_frame for the installer
                                // tab, then opens the installer tutorial marked as the first time.
                                Main2InstallerFragment fg = new Main2InstallerFragment();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.replace(R.id.root_frame, fg);
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                ft.commit();

                                Intent intent = new Intent(getContext(), TutorialActivity.class);
                                intent.putExtra("tutorialType",TutorialActivity.TUTORIAL_INSTALLER);
                                // The "firstTime" flag is set to true, and the tutorial type is
                                // TUTORIAL_INSTALLER.
                                intent.putExtra("firstTime",true);
                                startActivity(intent);
                            }
                        }
                ).show();
            }
        }
    }

}
