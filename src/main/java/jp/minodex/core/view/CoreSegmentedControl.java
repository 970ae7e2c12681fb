/*
 * Only forces horizontal orientation in both constructors; keeping at most one child RadioButton
 * checked comes from RadioGroup.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of mutually exclusive segments (its RadioButtons), one checked at a time.
 */
public class CoreSegmentedControl extends RadioGroup {

    public CoreSegmentedControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CoreSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
