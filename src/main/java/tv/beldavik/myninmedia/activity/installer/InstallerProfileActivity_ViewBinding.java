/*
 * Binds the views of InstallerProfileActivity to its annotated fields and releases them. The
 * constructor fills the three text inputs, their three TextInputLayout wrappers and the ID card
 * preview. unbind nulls the same seven fields, and a second unbind throws because the stored
 * target is already null.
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

public class InstallerProfileActivity_ViewBinding implements Unbinder {
  private InstallerProfileActivity target;

  @UiThread
  public InstallerProfileActivity_ViewBinding(InstallerProfileActivity target) {
    // Looks views up from the decor view, so the activity's content view must already be set.
    // InstallerProfileActivity calls setContentView before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InstallerProfileActivity_ViewBinding(InstallerProfileActivity target, View source) {
    this.target = target;

    // A missing id or a view of another type fails here with an error naming the field.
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
    InstallerProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference lets the activity be collected even if this binder object is kept.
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
