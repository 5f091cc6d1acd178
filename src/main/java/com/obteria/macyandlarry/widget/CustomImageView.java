/*
 * Draws its image clipped to a circle. The constructor reads a radius and a crop flag from styled
 * attributes, and decodes any android:src resource as a placeholder used when no drawable is set.
 * onDraw turns the drawable into a bitmap. In crop mode it fits the bitmap and clips it to a
 * circle centred in the padded area. Otherwise it stretches the bitmap to the padded area and
 * clips it to a circle anchored at the top-left.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppStyleables;

/**
 * 可以显示成圆形的ImageView
 */
public class CustomImageView extends ImageView {

	private Bitmap placeholderBitmap;

	private Paint paint;

	private Paint maskPaint;

	private float radius;

	private boolean cropToFill;

	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.customImageViewStyle);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, AppStyleables.CustomImageViewStyleable.CustomImageView, defStyle, 0);
		// Defaults are 0 and false when the attributes are unset.
		this.radius = ta.getDimension(1, 0.0f);
		this.cropToFill = ta.getBoolean(0, false);

		// 0 when attrs is null or android:src is not a resource reference; then no placeholder is
		// decoded.
		int placeHolder = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		if (placeHolder != 0) {
			this.placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), placeHolder);
		}
		ta.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	/**
	 * 剪切bitmap,显示成圆形
	 */
	private Bitmap makeCircle(Bitmap bmp, int width, int height) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		// 画圆
		canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bmp, 0, 0, paint);
		return output;
	}

	private Bitmap toBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable == null) {
			// With neither a drawable nor a placeholder, null is returned.
			if (placeholderBitmap != null) {
				bitmap = placeholderBitmap;
			}
			return bitmap;
		}
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else {
			// Rendered at intrinsic size; a drawable reporting -1 makes createBitmap throw, which
			// ends the draw through onDraw's catch.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	private Bitmap makeCircleCrop(Bitmap bmp, int maxWidth, int maxHeight) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		// Centred, with a radius of half the shorter side: 200x100 gives centre (100,50) and
		// radius 50.
		canvas.drawCircle(maxWidth / 2, maxHeight / 2, Math.min(maxWidth, maxHeight) / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// The bitmap is centred; negative offsets for a larger bitmap leave the overflow outside
		// the circle.
		canvas.drawBitmap(bmp, (maxWidth - bmp.getWidth()) / 2, (maxHeight - bmp.getHeight()) / 2, paint);
		return output;
	}

	private Bitmap scaleBitmap(Bitmap bmp, int maxWidth, int maxHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Matrix matrix = new Matrix();
		// X and Y scale independently, so aspect is not kept: 50x100 into 200x200 scales by 4 and
		// 2.
		float scaleX = (float) maxWidth / (float) width;
		float scaleY = (float) maxHeight / (float) height;
		matrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}

	private Bitmap fitBitmap(Bitmap bmp, int maxWidth, int maxHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Matrix matrix = null;
		int x = (maxWidth - width) / 2;
		int y = (maxHeight - height) / 2;
		// A bitmap with room on both sides stays unscaled (matrix null): 100x100 in 300x300 is
		// unchanged.
		if (x <= 0 || y <= 0) {
			float scale = 1;
			// Otherwise the longer side sets the ratio: 400x300 into 200x200 scales by 0.5 to
			// 200x150. Equal sides use the height.
			if (width > height) {
				scale = ((float) maxWidth / (float) width);
			} else {
				scale = ((float) maxHeight / (float) height);
			}
			matrix = new Matrix();
			matrix.postScale(scale, scale);
		}
		return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			// Size of the area inside the padding, which is also where the result is drawn.
			int width = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
			int height = canvas.getHeight() - getPaddingTop() - getPaddingBottom();

			Bitmap bitmap = toBitmap(getDrawable());
			if (cropToFill) {
				// In crop mode a null bitmap throws inside fitBitmap and the catch leaves the view
				// blank. The other branch falls back to super.onDraw instead.
				if ((bitmap = fitBitmap(bitmap, width, height)) == null) {
					return;
				}
				bitmap = makeCircleCrop(bitmap, width, height);
				// Drawn at the padding offset with no matrix, so the ImageView scale type has no
				// effect here.
				canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);
			} else {
				if (bitmap == null) {
					super.onDraw(canvas);
					return;
				}
				bitmap = scaleBitmap(bitmap, width, height);
				if (bitmap == null) {
					return;
				}
				bitmap = makeCircle(bitmap, width, height);
				canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The spec size is used whatever the mode, so wrap_content takes all the space the parent
		// allows.
		setMeasuredDimension(width, height);
	}
}
