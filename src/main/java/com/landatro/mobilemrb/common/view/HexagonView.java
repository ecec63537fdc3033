/*
 * Builds a hexagon path in onSizeChanged and reuses it to clip the image, fill the background,
 * draw the outline and test touches. onDraw picks one fill: the bitmap through a scaled shader,
 * any other drawable drawn by ImageView and clipped, or the flat colour. It then draws the plus or
 * the text, and the outline last. Selection and display style live in separate fields, so
 * selecting a member keeps its display style.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A member's head shown in a hexagon: its image, or (display style text) a fill, with the text set
 * on top, whole; an outline whose colour tells the selected member apart; style "add" shows a
 * plus. With interceptTouch on, a tap inside the hexagon calls the HexagonClickListener.
 */
public class HexagonView extends ImageView {

    /**
     * setDisplayStyle stores STYLE_NORMAL and STYLE_SELECTED in selected; every other value,
     * STYLE_ADD included, goes to displayStyle.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_SELECTED = 1;
    public static final int STYLE_ADD = 2;
    public static final int STYLE_HEAD_ICON = 3;
    public static final int DISPLAY_STYLE_DEFAULT = 4;
    public static final int DISPLAY_STYLE_IMAGE = 5;
    public static final int DISPLAY_STYLE_TEXT = 6;

    public interface HexagonClickListener {
        void onHexagonClick(View view);
    }

    private final Path path = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int displayStyle = DISPLAY_STYLE_DEFAULT;
    private boolean selected;
    private String mAutoText;
    private int mBorderWidth;
    private boolean interceptTouch;
    private HexagonClickListener hexagonClickListener;

    public HexagonView(Context context) {
        this(context, null);
    }

    public HexagonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default outline is 2 dp: density 3 gives 6 px.
        mBorderWidth = (int) (2 * getResources().getDisplayMetrics().density);
        fillPaint.setColor(getResources().getColor(com.landatro.mobilemrb.R.color.default_hexagon_bg));
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(2 * getResources().getDisplayMetrics().density, 0, 0, Color.DKGRAY);
    }

    public void setDisplayStyle(int style) {
        if (style == STYLE_SELECTED || style == STYLE_NORMAL) {
            selected = style == STYLE_SELECTED;
        } else {
            displayStyle = style;
        }
        invalidate();
    }

    public void setmAutoText(String text) {
        mAutoText = text;
        invalidate();
    }

    public void setmBorderWidth(int width) {
        mBorderWidth = width;
        // The path radius depends on the border width, so the path is rebuilt at the current size;
        // before the first layout, onSizeChanged builds it anyway.
        if (getWidth() > 0 && getHeight() > 0) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    public void setOnHexagonClickListener(HexagonClickListener listener) {
        hexagonClickListener = listener;
        // Setting a listener also turns on interception, which the click test needs.
        interceptTouch = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is pulled in by the full border width so the centred stroke stays inside the
        // view: a 100 x 100 px view with a 6 px border gives r = 44.
        float r = Math.min(w, h) / 2f - mBorderWidth;
        float cx = w / 2f, cy = h / 2f;
        path.reset();
        for (int i = 0; i < 6; i++) {
            // Vertices start at 30 degrees and step by 60. With y growing downward, this puts
            // points at the top and bottom and flat sides at cx ± r·√3/2.
            double a = Math.PI / 3 * i + Math.PI / 6;
            float x = cx + (float) (r * Math.cos(a)), y = cy + (float) (r * Math.sin(a));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        // Base text size; onDraw shrinks it per draw and then restores it.
        textPaint.setTextSize(r / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Text mode is forced by DISPLAY_STYLE_TEXT, or chosen when there is no drawable but text
        // is set; in text mode the image is skipped.
        boolean text = displayStyle == DISPLAY_STYLE_TEXT || (bitmap == null && drawable == null && mAutoText != null);
        if (bitmap != null && !text && displayStyle != STYLE_ADD) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The larger ratio makes the bitmap cover both axes from the top-left, with the excess
            // cut off: a 200 x 50 bitmap in a 100 x 100 view scales by 2 to 400 x 100.
            float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            m.setScale(scale, scale);
            shader.setLocalMatrix(m);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(shader);
            canvas.drawPath(path, p);
        } else if (drawable != null && !text && displayStyle != STYLE_ADD) {
            canvas.save();
            // Drawables that are not bitmaps keep ImageView's own drawing, limited to the hexagon
            // by clipping.
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            canvas.drawPath(path, fillPaint);
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (displayStyle == STYLE_ADD) {
            // Subtracting half of ascent plus descent shifts the baseline so the glyph is centred
            // on cy.
            canvas.drawText("+", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        } else if (mAutoText != null) {
            // The whole text, over the image too: a long one on two lines, shrunk to fit the hexagon.
            String[] lines = mAutoText.length() > 4 ? new String[]{mAutoText.substring(0, (mAutoText.length() + 1) / 2),
                    mAutoText.substring((mAutoText.length() + 1) / 2)} : new String[]{mAutoText};
            // Text may span 80% of the shorter side less four border widths.
            float size = textPaint.getTextSize(), fit = (Math.min(getWidth(), getHeight()) - 4 * mBorderWidth) * 0.8f;
            textPaint.setTextSize(Math.min(size, size * fit / Math.max(1, textPaint.measureText(lines[0]))));
            float lineHeight = textPaint.descent() - textPaint.ascent();
            for (int i = 0; i < lines.length; i++) {
                // Lines sit around cy: with two lines the offsets are -0.5 and +0.5 line heights.
                canvas.drawText(lines[i], cx, cy + (i - (lines.length - 1) / 2f) * lineHeight - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
            // Restoring the size keeps repeated draws from compounding the shrink.
            textPaint.setTextSize(size);
        }
        borderPaint.setStrokeWidth(mBorderWidth);
        borderPaint.setColor(selected ? getResources().getColor(com.landatro.mobilemrb.R.color.hexagon_selected_border)
                : Color.WHITE);
        canvas.drawPath(path, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interceptTouch) {
            return super.onTouchEvent(event);
        }
        // This is the same radius as the drawn path, so taps match what is visible.
        float r = Math.min(getWidth(), getHeight()) / 2f - mBorderWidth;
        float dx = Math.abs(event.getX() - getWidth() / 2f), dy = Math.abs(event.getY() - getHeight() / 2f);
        // The test is folded into one quadrant: dx must be within the flat side at r·√3/2, and dy
        // under the slanted edge, which falls from r at the centre line to r/2 at the side.
        boolean inside = dx <= r * Math.sqrt(3) / 2 && dy <= r - dx / Math.sqrt(3);
        if (event.getAction() == MotionEvent.ACTION_UP && inside && hexagonClickListener != null) {
            hexagonClickListener.onHexagonClick(this);
        }
        // Claiming the down event inside the hexagon lets the later ACTION_UP reach this view;
        // touches outside fall back to ImageView.
        return inside || super.onTouchEvent(event);
    }
}
