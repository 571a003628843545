package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for toanvc's floating action button (not served on Maven Central): the com.getbase
 * button it is a fork of.
 */
public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
