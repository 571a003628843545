/*
 * Binds the views of InstallerFormActivity's form to its fields and clears them again. The
 * constructor looks up six text inputs, the six TextInputLayout wrappers around them and the ID
 * card preview image, and assigns each to the matching field of the activity. unbind nulls every
 * one of those fields. The constructor must run before unbind, and unbind may run only once per
 * instance.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.beldavik.myninmedia.R;

public class InstallerFormActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null here means the bindings were already
   * released.
   */
  private InstallerFormActivity target;

  /**
   * Uses the window's decor view as the lookup root, so any view in the activity's whole layout
   * can be found.
   */
  @UiThread
  public InstallerFormActivity_ViewBinding(InstallerFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InstallerFormActivity_ViewBinding(InstallerFormActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is absent from the layout or the
    // view is of another type, so the layout must hold all thirteen ids.
    target.inputName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'inputName'", EditText.class);
    target.inputMobile = Utils.findRequiredViewAsType(source, R.id.profile_mobile, "field 'inputMobile'", EditText.class);
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.profile_email, "field 'inputEmail'", EditText.class);
    target.inputAddress = Utils.findRequiredViewAsType(source, R.id.profile_address, "field 'inputAddress'", EditText.class);
    target.inputStoreName = Utils.findRequiredViewAsType(source, R.id.profile_store_name, "field 'inputStoreName'", EditText.class);
    target.inputPhoneOther = Utils.findRequiredViewAsType(source, R.id.profile_phone_other, "field 'inputPhoneOther'", EditText.class);
    target.inputLayoutName = Utils.findRequiredViewAsType(source, R.id.input_layout_name, "field 'inputLayoutName'", TextInputLayout.class);
    target.inputLayoutEmail = Utils.findRequiredViewAsType(source, R.id.input_layout_email, "field 'inputLayoutEmail'", TextInputLayout.class);
    target.inputLayoutMobile = Utils.findRequiredViewAsType(source, R.id.input_layout_mobile, "field 'inputLayoutMobile'", TextInputLayout.class);
    target.inputLayoutAddress = Utils.findRequiredViewAsType(source, R.id.input_layout_address, "field 'inputLayoutAddress'", TextInputLayout.class);
    target.inputLayoutStoreName = Utils.findRequiredViewAsType(source, R.id.input_layout_store_name, "field 'inputLayoutStoreName'", TextInputLayout.class);
    target.inputLayoutPhoneOther = Utils.findRequiredViewAsType(source, R.id.input_layout_phone_other, "field 'inputLayoutPhoneOther'", TextInputLayout.class);
    target.idCardPreview = Utils.findRequiredViewAsType(source, R.id.id_card_preview, "field 'idCardPreview'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallerFormActivity target = this.target;
    // Because target is nulled before the fields are, a second unbind call fails here instead of
    // repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputName = null;
    target.inputMobile = null;
    target.inputEmail = null;
    target.inputAddress = null;
    target.inputStoreName = null;
    target.inputPhoneOther = null;
    target.inputLayoutName = null;
    target.inputLayoutEmail = null;
    target.inputLayoutMobile = null;
    target.inputLayoutAddress = null;
    target.inputLayoutStoreName = null;
    target.inputLayoutPhoneOther = null;
    target.idCardPreview = null;
  }
}
