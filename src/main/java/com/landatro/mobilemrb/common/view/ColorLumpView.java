/*
 * Draws a square block whose side is the smaller view dimension, as a circle or a rounded
 * rectangle. The block is filled with a solid color or covered by a background image scaled to
 * fit, and optional centered text goes on top. The constructor reads the attributes by index;
 * onSizeChanged fixes the square side, and onDraw picks the shape and delegates. The fill and
 * bitmap paints are built on first use and then reused, so their settings come from that first
 * draw. Setters store new text or a new image and call invalidate to redraw.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;

import com.landatro.mobilemrb.StyleResources;
import com.landatro.mobilemrb.utils.BitmapUtil;

/**
 * 绘制形状区块view
 * 
 */
public class ColorLumpView extends View {
	/**
	 * These match the integer attribute at index 4; any other value makes onDraw draw nothing.
	 */
	private static final int SHAPE_ROUND_RECT = 0;
	private static final int SHAPE_CIRCLE = 1;

	Context context;
	Paint bitmapPaint;
	Paint textPaint;
	Paint fillPaint;
	Drawable backgroundImg = null;

	int shape;
	int textSize = 14;
	int textColor;
	String displayText = "";
	int fillColor;

	int contentWidth;
	int contentHeight;

	public ColorLumpView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public ColorLumpView(Context context) {
		this(context, null);
	}

	public ColorLumpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				StyleResources.Styleables.ColorLumpView);
		// Attribute indexes are 0 text, 1 text color, 2 text size, 3 fill color, 4 shape and 5
		// background. Defaults are opaque white text, opaque green fill, a circle and a text size
		// of 14 pixels.
		this.displayText = typedArray.getString(0); 
		this.textSize = typedArray.getDimensionPixelSize(2, textSize); 
		this.textColor = typedArray.getColor(1,
				0xffffffff); 
		this.fillColor = typedArray.getColor(3, 0xff00ff00); 
		this.shape = typedArray.getInt(4, SHAPE_CIRCLE); 
		this.backgroundImg = typedArray.getDrawable(5); // 获取背景图
		typedArray.recycle(); // 回收资源
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Both sides take the smaller dimension, anchored at the top-left, e.g. a 200x120 view
		// draws in 120x120.
		contentWidth = Math.min(w, h);
		contentHeight = Math.min(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rect = new RectF();
		// For example, a side of 120 with padding 10 on each edge gives the rect (10,10,110,110).
		rect.set(getPaddingLeft(), getPaddingTop(), contentWidth
				- getPaddingRight(), contentHeight - getPaddingBottom());

		if (shape == SHAPE_CIRCLE) {
			drawCircle(canvas, rect);
		} else if (shape == SHAPE_ROUND_RECT) {
			drawRoundRect(canvas, rect);
		}
	}

	/**
	 * 绘制圆形
	 */
	void drawCircle(Canvas canvas, RectF rect) {
		if (backgroundImg != null) {
			// 绘制背景图
			Bitmap resBitmap = BitmapUtil.drawableToBitmap(backgroundImg);
			// The drawable is converted and scaled to the rect's size on every draw.
			Bitmap newBitmap = BitmapUtil.scaleBitmap(resBitmap, rect.right
					- rect.left, rect.bottom - rect.top);
			if (bitmapPaint == null) {
				bitmapPaint = new Paint();
				bitmapPaint.setAntiAlias(true);
			}
			canvas.drawBitmap(newBitmap, rect.left, rect.top, bitmapPaint);
			// 绘制文字
			drawDisplayText(canvas);
		} else {
			if (fillPaint == null) {
				fillPaint = new Paint();
				fillPaint.setColor(fillColor); 
				fillPaint.setAntiAlias(true); 
				fillPaint.setStyle(Style.FILL);
			}
			// The radius is half the rect's width; e.g. a rect 100 wide gives 50. The height is
			// ignored, so uneven vertical padding leaves the circle off-centre.
			canvas.drawCircle(rect.centerX(), rect.centerY(), Math.abs((rect.left - rect.right) / 2), fillPaint);
			drawDisplayText(canvas); // 绘制文字
		}
	}

	/**
	 * 绘制圆角矩形
	 */
	void drawRoundRect(Canvas canvas, RectF rect) {
		if (backgroundImg != null) {
			Bitmap resBitmap = BitmapUtil.drawableToBitmap(backgroundImg);
			Bitmap newBitmap = BitmapUtil.scaleBitmap(resBitmap, rect.right
					- rect.left, rect.bottom - rect.top);
			if (bitmapPaint == null) {
				bitmapPaint = new Paint();
				// bitmapPaint is shared with drawCircle, so whichever shape creates it first fixes
				// its anti-alias setting.
				bitmapPaint.setAntiAlias(false);
				bitmapPaint.setColor(0xff000000);
			}
			canvas.drawBitmap(newBitmap, rect.left, rect.top, bitmapPaint);
			// 绘制文字
			drawDisplayText(canvas);
		} else {
			if (fillPaint == null) {
				fillPaint = new Paint();
				fillPaint.setColor(fillColor);
				fillPaint.setStyle(Style.FILL);
			}
			// Corners use a fixed radius of 5 pixels in both directions.
			canvas.drawRoundRect(rect, 5, 5, fillPaint);
			// 绘制文字
			drawDisplayText(canvas);
		}

	}

	/**
	 * 绘制文字
	 */
	private void drawDisplayText(Canvas canvas) {
		if (displayText == null || "".equals(displayText)) {
			return;
		}
		// A new Paint is built on every text draw, unlike the cached fill and bitmap paints.
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(5);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(textSize);
		FontMetrics fontMetrics = textPaint.getFontMetrics();
		float textHeightT = (fontMetrics.bottom - fontMetrics.top);
		// This centres the font's top-to-bottom box vertically. For example, contentHeight 120
		// with top -15 and bottom 4 gives a box height of 19 and a baseline at 120 - 50.5 - 4 =
		// 65.5. The x position is contentWidth / 2 and ignores padding.
		float textBaseY = contentHeight
				  - (contentHeight - textHeightT) / 2 - fontMetrics.bottom;
		canvas.drawText(displayText, contentWidth / 2, textBaseY, textPaint); // 绘制文字
	}

	/**
	 * 设置要显示的文字
	 */
	public void setDisplayText(String text) {
		this.displayText = text;
		invalidate();
	}

	/**
	 * 获取展示的背景图
	 * 
	 * @return the backgroundImg
	 */
	public Drawable getBackgroundImg() {
		return backgroundImg;
	}

	/**
	 * 设置展示的背景图
	 */
	public void setBackgroundImg(Drawable backgroundImg) {
		this.backgroundImg = backgroundImg;
		invalidate();
	}

	/**
	 * 设置背景资源图片
	 */
	public void setBackgroundImgRes(@DrawableRes int backgroundImg) {
		Resources res = getContext().getResources();
		// An unknown resource id makes getDrawable throw Resources.NotFoundException, and the
		// stored image is left unchanged.
		Drawable drawable = res.getDrawable(backgroundImg);
		this.backgroundImg = drawable;
		invalidate();
	}
}
