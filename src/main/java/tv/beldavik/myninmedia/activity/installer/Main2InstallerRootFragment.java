/*
 * A container fragment that decides at view creation which menu to show. It uses MemberProfile's
 * installer flag to pick either the installer menu or the non-installer menu, and places it in
 * root_frame. Hosting the choice there lets the installer menu later replace itself with the
 * non-installer menu in that same frame.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.Main2NonInstallerFragment;
import tv.beldavik.myninmedia.core.MemberProfile;

public class Main2InstallerRootFragment extends Fragment {
	private static final String ARG_ACTIVITY = "parent_activity";

	private Activity parentActivity;

	public Main2InstallerRootFragment() {
	}

	public static Main2InstallerRootFragment newInstance() {
		Main2InstallerRootFragment fragment = new Main2InstallerRootFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.frame_main2installerroot, container, false);

		Fragment fg = null;

		// The installer flag is read every time the view is created, so a rebuilt view shows the
		// menu that matches the current profile.
		if (!MemberProfile.getProfile().isInstaller()) {
			fg = Main2NonInstallerFragment.newInstance();
		} else {
			fg = Main2InstallerFragment.newInstance();
		}

		// This fragment's own manager, so the menu is restored inside root_frame with this view.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.root_frame, fg);
		transaction.commit();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
