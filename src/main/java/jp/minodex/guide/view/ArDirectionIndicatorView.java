package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.talsaren.pref.bousai.R;

/**
 * 方角のARインジケータ
 *
 */
public class ArDirectionIndicatorView extends ArIndicatorView {

    /** タイプ */
    private Type type;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト(アクティビティ)
     */
    public ArDirectionIndicatorView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context the context
     * @param attrs the attrs
     */
    public ArDirectionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public ArDirectionIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 方向を取得
     *
     * @return 方向
     */
    public Type getType() {
        return this.type;
    }

    /**
     * 方向を設定
     *
     * @param type 方向
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * 描画
     *
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Until createContent runs, bitmap is null and each draw only logs an error.
        super.onDraw(canvas);

        // ビットマップがあれば、描画
        if (this.bitmap != null) {
            // Only the vertical offset comes from positionY. The bitmap's left edge always sits at
            // x 0 of this view.
            canvas.drawBitmap(this.bitmap, 0, (int) this.positionY, null);

        } else {
            Log.e(AppUtil.getTag(), "bitmap is null");
        }
    }

    /**
     * View 生成時のコールバック
     *
     * @param w 画面幅
     * @param h 画面高さ
     * @param oldw 前画面幅
     * @param oldh 前画面高さ
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every resize resets the vertical offset to DEFAULT_Y, so a positionY set before layout
        // is lost.
        this.positionY = DEFAULT_Y;
    }

    /**
     * 方角コンテンツ生成(Bitmap)
     */
    public void createContent() {
        // Heading in degrees clockwise from north. A null or NORTH type falls through to 0 and the
        // north image.
        this.direction = 0;
        int bitmapId = R.drawable.ar_direction_north;
        if (this.type == Type.EAST) {
            this.direction = 90;
            bitmapId = R.drawable.ar_direction_east;
        } else if (this.type == Type.SOUTH) {
            this.direction = 180;
            bitmapId = R.drawable.ar_direction_south;
        } else if (this.type == Type.WEST) {
            this.direction = 270;
            bitmapId = R.drawable.ar_direction_west;
        }
        // Uses the type current at call time, so after setType this must be called again for
        // bitmap and direction to follow.
        this.bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), bitmapId);
        this.contentWidth = this.bitmap.getWidth();
        this.contentHeight = this.bitmap.getHeight();
    }

    /**
     * 方向
     */
    public enum Type {
        NORTH, EAST, SOUTH, WEST
    }
}
