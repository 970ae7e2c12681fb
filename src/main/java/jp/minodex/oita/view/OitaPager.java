/*
 * ViewPager subclass with only the two standard constructors, so it can be created from code or
 * from layout XML.
 */
package jp.minodex.oita.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class OitaPager extends ViewPager {
    public OitaPager(Context context) {
        super(context);
    }

    public OitaPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
