package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import jp.talsaren.pref.bousai.R;

/**
 * 初期姿勢からの回転を目盛りで表示するビュー
 *
 */
public class ArMeasureView extends View {

    /** 目盛り画像 */
    private Bitmap measure;

    /** X座標 */
    private float positionX = 0.0f;

    /**
     * コンストラクタ
     *
     * @param context the context
     */
    public ArMeasureView(Context context) {
        super(context);
        this.initialize();
    }

    /**
     * コンストラクタ
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ArMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    /**
     * コンストラクタ
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ArMeasureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
    }

    /**
     * 初期化
     */
    private void initialize() {
        // Every constructor calls this, and onDraw uses measure without a null check.
        this.measure = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ar_measure);
    }

    /**
     * 描画
     *
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 目盛りを横に並べて描画
        canvas.drawBitmap(this.measure, this.positionX - this.measure.getWidth(), 0, null);
        // Four copies starting one image width left of positionX, covering positionX - width to
        // positionX + 3 × width.
        canvas.drawBitmap(this.measure, this.positionX, 0, null);
        canvas.drawBitmap(this.measure, this.positionX + this.measure.getWidth(), 0, null);
        canvas.drawBitmap(this.measure, this.positionX + this.measure.getWidth() * 2, 0, null);
    }

    /**
     * 回転角の設定
     *
     * @param angle   角度
     * @param display ディスプレイ
     */
    public void setPositionX(long angle, Display display) {
        // One full turn shifts the scale by 1.5 screen widths, leftward as the angle grows.
        // Example: width 720, angle 90 gives -(720 × 1.5 / 360 × 90) = -270.
        this.positionX = -(display.getWidth() * 1.5f / 360.0f * angle);
        // Requests a redraw so onDraw picks up the new offset.
        this.invalidate();
    }
}
