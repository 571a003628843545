package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for toanvc's floating action menu (not served on Maven Central): the com.getbase
 * menu it is a fork of.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {
    public FloatingActionsMenu(Context context) {
        super(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
