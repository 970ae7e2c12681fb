/*
 * Builds a tilted label image for one place and draws it in onDraw at a fixed vertical offset.
 * setPlace splits the place title into one or two lines. createContent then renders the text, lays
 * it on a nine-patch background picked from the place's annotation image name, rotates the result,
 * and stores a copy with its size in contentWidth and contentHeight. setPlace must come before
 * createContent, because with no place or the default empty title no image is produced.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Place;
import jp.talsaren.pref.bousai.R;

/**
 * PLACEのARインジケータ
 * 
 */
public class ArPlaceIndicatorView extends ArIndicatorView {

	/** PLACEインジケータ背景 */
	private Bitmap bitmap;

	/** PLACE名 */
	private String[] title = { "" };

	/** PLACEのテキスト */
	private String text = "";

	/** PLACEとの距離(確認用) */
	private double distance;

	/** PLACE */
	private Place place;

	/** PLACE の高さ */
	public static float DEFAULT_Y = 80.0f;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト(アクティビティ)
	 */
	public ArPlaceIndicatorView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ArPlaceIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ArPlaceIndicatorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 描画
	 * 
	 * @param canvas
	 *            キャンバス
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// ビットマップがあれば、描画
		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, (int) this.positionY, null);

		} else {
			Log.e(AppUtil.getTag(), "bitmap is null");
		}
	}

	/**
	 * View 生成時のコールバック
	 * 
	 * @param w
	 *            画面幅
	 * @param h
	 *            画面高さ
	 * @param oldw
	 *            前画面幅
	 * @param oldh
	 *            前画面高さ
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change resets the vertical offset to this class's DEFAULT_Y of 80.
		this.positionY = DEFAULT_Y;
	}

	/**
	 * ビットマップ更新
	 */
	public void createContent() {

		try {
			// コンテンツのビットマップを生成
			Bitmap content = this.createContentBitmap();
			// Null means empty text, no place or a failed allocation, and the previously built
			// bitmap is then kept.
			if (content == null) {
				return;
			}

			// 単位行列を生成
			int w = content.getWidth();
			int h = content.getHeight();
			Matrix matrix = new Matrix();

			// コピーを生成
			Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(src);
			canvas.drawBitmap(content, 0.0F, 0.0F, null);
			// The identity matrix keeps the w by h size, and storing this copy lets src and
			// content be recycled below.
			this.bitmap = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);

			this.contentWidth = this.bitmap.getWidth();
			this.contentHeight = this.bitmap.getHeight();

			src.recycle();
			content.recycle();

		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * PLACEコンテンツ生成(Bitmap)
	 */
	private Bitmap createContentBitmap() {

		// ガーベージコレクション
		Runtime.getRuntime().gc();

		Bitmap bitmap = null;
		try {
			// ６０度回転用の行列を生成
			Matrix matrix = new Matrix();
			// A negative angle turns the label counterclockwise, and the rotated bitmap grows to
			// enclose the turned rectangle, so its final size differs from width and height.
			matrix.postRotate(-60.0F);

			// 生成
			int fontSizePx = this.getTextFontSize();
			Paint paint = new Paint();
			paint.setTextSize(fontSizePx);
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setShadowLayer(2.0f, 0, 1.0f, Color.BLACK);

			int width = (int) this.getTextWidth(paint);
			int height = (int) this.getTextHeight(paint);
			// With the default title of one empty string the width is 0, so nothing is built until
			// setPlace supplies text.
			if (width <= 0 || height <= 0) {
				return null;
			}

			Bitmap text = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(text);

			for (int i = 0; i < this.title.length; i++) {
				// Each line is centred in the widest line's width: a width of 120 and a line
				// measuring 80 give x = 20.
				int px = (int) (width / 2.0 - Math
						.ceil(paint.measureText(this.title[i])) / 2.0);
				// Baselines step down by the ascent, with 4 extra pixels after the first line: an
				// ascent of 26 puts them at 26 and 56.
				canvas.drawText(this.title[i], px,
						Math.abs(paint.getFontMetrics().ascent) * (i + 1)
								+ ((i > 0) ? 4 : 0), paint);
			}

			// 背景を生成
			width += 8;
			// Adds 4 pixels of padding on each side, matching the 4,4 offset at which the text is
			// drawn onto the background.
			height += 8;
			Bitmap backgound = this.createContentBackground(width, height);
			// Without a place, or when the background cannot be allocated, the text bitmap is
			// freed before giving up.
			if (backgound == null) {
				text.recycle();
				return null;
			}

			// 背景とテキストのビットマップを合成
			Bitmap merged = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(merged);
			canvas.drawBitmap(backgound, 0.0F, 0.0F, null);
			canvas.drawBitmap(text, 4.0F, 4.0F, null);

			// 回転
			bitmap = Bitmap.createBitmap(merged, 0, 0, width, height, matrix,
					true);

			text.recycle();
			backgound.recycle();
			merged.recycle();

		} catch (OutOfMemoryError e) {
		}

		return bitmap;
	}

	/**
	 * 背景ドローアブル取得
	 * 
	 * @param width
	 *            幅
	 * @param height
	 *            高さ
	 */
	private Bitmap createContentBackground(int width, int height) {

		if (this.place == null) {
			return null;
		}

		// アノテーションからIDを取得
		int id = R.drawable.ar_shelter_pin_black;
		if (this.place.getAnnotationImage() != null
				&& this.place.getAnnotationImage().length() > 0) {
			String source = this.place.getAnnotationImage();
			// キャメルケースを単語ごとに分割
			String regex = "(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])";
			// Splits camelCase at each lower-to-upper change and before the last capital of an
			// upper-case run, so greenPin becomes green and Pin, and after lowering and joining
			// with underscores gives drawable/ar_green_pin.
			String[] elements = source.split(regex);
			String resourceName = "";
			for (String element : elements) {
				resourceName += element.toLowerCase(Locale.getDefault()) + "_";
			}
			// The substring drops the trailing underscore added by the loop.
			resourceName = "drawable/ar_"
					+ resourceName.substring(0, resourceName.length() - 1);
			// getIdentifier returns 0 for an unknown name; the default pin is kept then.
			int found = this.getResources().getIdentifier(resourceName, null,
					this.getContext().getPackageName());
			// Whichever id wins is cast to NinePatchDrawable below, so a resource matched by the
			// annotation name must be a nine-patch.
			if (found != 0) {
				id = found;
			}
		}

		// ドローアブルを取得
		NinePatchDrawable drawable = (NinePatchDrawable) this.getContext()
				.getResources().getDrawable(id);

		// バウンディングを設定
		drawable.setBounds(new Rect(0, 0, width, height));
		try {

			// キャンバスに描画
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			// 描画
			drawable.draw(canvas);

			return bitmap;

		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * タイトルのフォントサイズを取得
	 * 
	 * @return フォントサイズ
	 */
	private int getTextFontSize() {
		// 14 is scaled by the screen density and truncated: a density of 2.0 gives 28 pixels.
		return (int) (14.0F * this.getContext().getResources()
				.getDisplayMetrics().density);
	}

	/**
	 * テキストの幅
	 * 
	 * @return the max line width
	 */
	private double getTextWidth(Paint paint) {
		double maxLineWidth = 0.0;
		for (int i = 0; i < this.title.length; i++) {
			double lineWidth = Math.ceil(paint.measureText(this.title[i]));
			if (maxLineWidth < lineWidth) {
				maxLineWidth = lineWidth;
			}
		}
		return maxLineWidth;
	}

	/**
	 * テキストの高さ
	 * 
	 * @return max line height
	 */
	private double getTextHeight(Paint paint) {
		double maxLineHeight = 0.0;
		Paint.FontMetrics fontMatrix = paint.getFontMetrics();
		// Every line gets the same height: ascent 26, descent 7 and leading 0 give 33, or 66 for a
		// two-line title.
		maxLineHeight = Math.ceil(Math.abs(fontMatrix.ascent)
				+ Math.abs(fontMatrix.descent) + Math.abs(fontMatrix.leading))
				* this.title.length;
		return maxLineHeight;
	}

	/**
	 * 距離を取得
	 * 
	 * @return 距離
	 */
	public double getDistance() {
		return this.distance;
	}

	/**
	 * 距離を設定
	 * 
	 * @param distance
	 *            距離
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * PLACEを取得
	 * 
	 * @return PLACE
	 */
	public Place getPlace() {
		return this.place;
	}

	/**
	 * PLACEを設定
	 * 
	 * @param place
	 *            PLACE
	 */
	public void setPlace(Place place) {
		// The place is stored before the title check, so its annotation image still picks the
		// background when the title is null.
		this.place = place;

		if (this.place.getTitle() == null) {
			return;
		}

		// Limit 0 drops trailing empty parts. Hall | East Gate yields Hall and East Gate plus a
		// marker, and any third part is ignored. A title without the separator becomes one line
		// with the marker.
		String[] elements = this.place.getTitle().split(" \\| ", 0);
		if (elements.length >= 2) {
			this.title = new String[] { elements[0],
					elements[1] + " \u25CF" };
		} else {
			this.title = new String[] { this.place.getTitle() + " \u25CF" };
		}
	}
}
