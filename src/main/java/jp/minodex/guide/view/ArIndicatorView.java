/*
 * Base for indicator views on an AR screen. A subclass fills bitmap, contentWidth and
 * contentHeight and draws them, while callers set the direction in degrees and move the view
 * sideways with setPositionX. positionY takes the value of DEFAULT_Y when each instance is
 * created.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * ARインジケータの基底クラス
 *
 * The view spans its container; a subclass draws its bitmap at x 0 and positionY, and setPositionX
 * moves the whole view sideways to the place of its direction on the screen.
 */
public abstract class ArIndicatorView extends View {

    /** インジケータの高さ */
    public static float DEFAULT_Y = 40.0f;

    /** コンテンツのビットマップ */
    protected Bitmap bitmap;

    /** コンテンツの幅 */
    protected int contentWidth;

    /** コンテンツの高さ */
    protected int contentHeight;

    /** 方位(北から時計回りの度) */
    protected double direction;

    /** Y座標 */
    protected float positionY = DEFAULT_Y;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト(アクティビティ)
     */
    public ArIndicatorView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context the context
     * @param attrs the attrs
     */
    public ArIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public ArIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 方位を取得
     *
     * @return 方位(度)
     */
    public double getDirection() {
        return this.direction;
    }

    /**
     * 方位を設定
     *
     * @param direction 方位(度)
     */
    public void setDirection(double direction) {
        // Only stores the value; nothing is redrawn or moved until the caller positions the view.
        this.direction = direction;
    }

    /**
     * コンテンツの幅を取得
     *
     * @return 幅(px)
     */
    public int getContentWidth() {
        // Reports the width a subclass stored, so a caller can place indicators by their content
        // rather than by the view's own width.
        return this.contentWidth;
    }

    /**
     * X座標の設定
     *
     * @param positionX コンテナ内の左端からのX座標(px)
     */
    public void setPositionX(float positionX) {
        // Translation shifts the drawn view without a new layout pass, so it is cheap to change
        // often; the offset is measured from the view's laid-out left edge.
        this.setTranslationX(positionX);
    }
}
