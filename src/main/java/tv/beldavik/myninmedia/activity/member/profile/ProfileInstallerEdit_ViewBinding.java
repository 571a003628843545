/*
 * Binds seven view fields of ProfileInstallerEdit to views found by id. Each view is required and
 * checked against its declared type. unbind clears them again. The one-argument constructor
 * searches the activity window's decor view, so it works only once setContentView has run.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.beldavik.myninmedia.R;

public class ProfileInstallerEdit_ViewBinding implements Unbinder {
  private ProfileInstallerEdit target;

  @UiThread
  public ProfileInstallerEdit_ViewBinding(ProfileInstallerEdit target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileInstallerEdit_ViewBinding(ProfileInstallerEdit target, View source) {
    this.target = target;

    target.inputAddress = Utils.findRequiredViewAsType(source, R.id.profile_address, "field 'inputAddress'", EditText.class);
    target.inputStoreName = Utils.findRequiredViewAsType(source, R.id.profile_store_name, "field 'inputStoreName'", EditText.class);
    target.inputPhoneOther = Utils.findRequiredViewAsType(source, R.id.profile_phone_other, "field 'inputPhoneOther'", EditText.class);
    target.inputLayoutAddress = Utils.findRequiredViewAsType(source, R.id.input_layout_address, "field 'inputLayoutAddress'", TextInputLayout.class);
    target.inputLayoutStoreName = Utils.findRequiredViewAsType(source, R.id.input_layout_store_name, "field 'inputLayoutStoreName'", TextInputLayout.class);
    target.inputLayoutPhoneOther = Utils.findRequiredViewAsType(source, R.id.input_layout_phone_other, "field 'inputLayoutPhoneOther'", TextInputLayout.class);
    target.idCardPreview = Utils.findRequiredViewAsType(source, R.id.id_card_preview, "field 'idCardPreview'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileInstallerEdit target = this.target;
    // A second unbind throws, because the first one nulled target. The fields are then cleared so
    // the activity keeps no references to its views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputAddress = null;
    target.inputStoreName = null;
    target.inputPhoneOther = null;
    target.inputLayoutAddress = null;
    target.inputLayoutStoreName = null;
    target.inputLayoutPhoneOther = null;
    target.idCardPreview = null;
  }
}
