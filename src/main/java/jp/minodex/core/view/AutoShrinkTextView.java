/*
 * setup records the text size from the constructor's attributes. Each onMeasure starts again from
 * that size and steps down by 1 px until the text fits or the minimum is reached, then measures
 * once more at the new size; at the minimum the text may still not fit.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line label whose text size shrinks, down to half the size set, until the text fits its
 * width.
 */
public class AutoShrinkTextView extends TextView {

    private static final float MINIMUM_SCALE = 0.5f;

    private float originalTextSize;

    public AutoShrinkTextView(Context context) {
        super(context);
        setup();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // Taken once; onMeasure always starts from this value, not from the size it last set.
        this.originalTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width left for text inside the compound paddings; zero or less, or empty text, leaves
        // the size as it is.
        int available = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || getText().length() == 0) {
            return;
        }
        float size = this.originalTextSize;
        float minimum = this.originalTextSize * MINIMUM_SCALE;
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        // Example: 20 px text gives a 10 px minimum; if the text first fits at 16 px, the loop
        // stops there.
        while (size > minimum && paint.measureText(getText().toString()) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // setTextSize asks for a new layout, so it is called only when the size changes; the
        // second super.onMeasure measures at the new size.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
