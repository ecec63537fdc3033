/*
 * Draws an ImageView as a pointy-topped hexagon with rounded corners. It is filled either with a
 * bitmap clipped to the shape or with a translucent colour and one line of centred text. The
 * constructor reads text, size, colour, mode, drawable and background from styled attributes. The
 * setters change those fields and call invalidate, and onDraw reads them on each pass. onDraw
 * sizes the hexagon from the padded content width, builds the outline with buildHexagonPath, moves
 * the canvas into place and then takes the image or text branch that displayMode selects.
 */
package com.landatro.mobilemrb.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.StyleResources;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.zhuxing.frame.utils.ImageLoaderUtils;

import java.util.List;

/**
 * onDraw allocates a Paint, Rect and Path on every call, plus a ShapeDrawable, shader and scaled
 * bitmap in image mode; this annotation silences lint's warning about allocating while drawing.
 */
@SuppressLint("DrawAllocation")
public class HexagonWithRadiusView extends ImageView {
    ImageLoaderUtils imageLoader;
    List<PointF> hexagonPoints;
    ShapeDrawable hexagonDrawable;
    private final String tag = getClass().getSimpleName();
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    private Paint fillPaint;
    private Paint textPaint;
    private OnHexagonClickListener clickListener;
    boolean pressed = false;
    private Context context;
    /**
     * The constructor replaces this with the attribute value, which may be null; onDraw turns null
     * back into "" before drawing.
     */
    private String displayText = "";
    /**
     * -1 means no size is set. onDraw then uses 16sp, and setDisplayText treats -1 as "keep the
     * current size".
     */
    private int textSize = -1;
    private int textColor;
    private int defaultIconRes = R.drawable.defaul_m_icon;
    /**
     * imageMode (0) and textMode (1) are the two values displayMode takes. The layout attribute at
     * index 5 uses the same numbers and defaults to text.
     */
    private int imageMode = 0;
    private int textMode = 1;
    private int displayMode = textMode;
    /**
     * In image mode onDraw casts this to BitmapDrawable, so it must be one for that mode to draw.
     */
    private Drawable drawable;
    private int backgroundColor;
    Animation pressAnimation;
    Animation releaseAnimation;


    public HexagonWithRadiusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Attributes are read by index into the styleable array: 0 text, 1 text size, 2 text
        // colour (white by default), 3 background colour, 4 drawable, 5 display mode.
        TypedArray typeA = context.obtainStyledAttributes(attrs, StyleResources.Styleables.HexagonWithRadiusView);
        displayText = typeA.getString(0);
        textSize = typeA.getDimensionPixelSize(1, -1);
        textColor = typeA.getColor(2, Color.WHITE);
        displayMode = typeA.getInt(5, textMode);


        drawable = typeA.getDrawable(4);

        // With no drawable attribute the default icon is loaded, so image mode still has a
        // drawable.
        if (drawable == null) {
            drawable = context.getResources().getDrawable(defaultIconRes);
        }
        backgroundColor = typeA.getColor(3, context.getResources().getColor(R.color.default_hexagon_bg));

        // recycle comes after the last read, because the array cannot be read once recycled.
        typeA.recycle();

        // Shrinks to 90% about the view centre in 30 ms and holds the end state because of
        // setFillAfter; releaseAnimation runs the reverse, from 90% back to 100%.
        pressAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pressAnimation.setDuration(30);
        pressAnimation.setFillAfter(true);

        releaseAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        releaseAnimation.setDuration(30);
        releaseAnimation.setFillAfter(true);

        this.setClickable(false);

    }

    public HexagonWithRadiusView(Context context) {
        this(context, null);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap goes into this view's own drawable field rather than to ImageView, and the
        // mode switches so that onDraw clips it to the hexagon.
        displayMode = imageMode;
        drawable = new BitmapDrawable(context.getResources(), bm);
        invalidate();
    }

    @Override
    public void setImageResource(int resource) {
        // The resource must yield a BitmapDrawable, since onDraw casts to it in image mode.
        displayMode = imageMode;
        drawable = context.getResources().getDrawable(resource);
        invalidate();
    }

    /**
     * 该方法切换图像和文字的显示
     *
     * @param isAnimation 是否需要切换动画
     */
    public void toggleDisplayMode(boolean isAnimation) {
        // Only displayMode flips. The text and drawable are both kept, so toggling back shows the
        // same content again.
        if (displayMode == imageMode) {
            displayMode = textMode;
            invalidate();
        } else {
            displayMode = imageMode;
            invalidate();
        }
    }

    public void setDisplayText(String text, int textSize, int textColor) {
        // This always switches to text mode. -1 for textSize or textColor keeps the current value,
        // so a caller can change only the text.
        displayMode = textMode;
        displayText = text;
        if (textSize != -1) {
            this.textSize = textSize;
        }
        if (textColor != -1) {
            this.textColor = textColor;
        }

        invalidate();
    }

    public void setBackGroundColor(int backGroundColor) {
        this.backgroundColor = backGroundColor;
        invalidate();
    }

    public float[] computeHexagonSize(int width, int height) {
        // Only the width is used. The height is 2·w/√3, the point-to-point height of a regular
        // hexagon with vertical flat sides; for example, width 300 gives about 346.4.
        float[] wh = {width, (float) (2 * width / Math.sqrt(3))};
        return wh;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are re-read on every draw, so changes to layout or padding apply without extra
        // calls.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        contentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        contentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        Paint pt = new Paint();
        pt.setAlpha(0);
        Rect rect = new Rect();
        rect.set(0, 0, viewWidth, viewHeight);
        canvas.drawRect(rect, pt);

        //重新计算六边形的尺寸
        float[] trueWh = computeHexagonSize(contentWidth, contentHeight);

        //设置shape
        Path path = buildHexagonPath(trueWh[0], trueWh[1]);

        // The hexagon is as wide as the content, so x shifts only by the left padding. The y shift
        // centres it: content height 400 with a 346.4 hexagon gives 26.8 plus the top padding. A
        // shorter content area gives a negative shift, so the shape overflows top and bottom
        // equally.
        canvas.translate((contentWidth - trueWh[0]) / 2 + this.getPaddingLeft(), (contentHeight - trueWh[1]) / 2 + this.getPaddingTop());

        if (displayMode == imageMode) {
            BitmapDrawable bitmapD = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapD.getBitmap();
            // PathShape's reference size matches the bounds set below, so the path is drawn at
            // scale 1. The bitmap shader paints only inside the hexagon, and CLAMP repeats edge
            // pixels wherever the hexagon reaches past the scaled bitmap.
            hexagonDrawable = new ShapeDrawable(new PathShape(path, contentWidth, contentHeight));
            Shader aShader = new BitmapShader(scaleBitmap(bitmap, contentWidth, contentHeight), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            hexagonDrawable.getPaint().setShader(aShader);
            hexagonDrawable.setBounds(0, 0, contentWidth, contentHeight);
            hexagonDrawable.draw(canvas);
        } else {
            canvas.save();


            if (displayText == null) {
                displayText = "";
            }
            // The paints start null and are created on the first text-mode draw, so initPaints
            // must run before they are used here.
            initPaints();
            canvas.drawPath(path, fillPaint);

            // The configured text size is used on every draw, with 16sp when none is set.
            textPaint.setTextSize(textSize != -1 ? textSize : DensityUtil.sp2px(context, 16));   //文字的大小
            //画文字的时候让文字居中
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float fontHeight = fontMetrics.bottom - fontMetrics.top;
            // The baseline puts the middle of the font box at the hexagon's vertical centre. With
            // height 346.4, top −40 and bottom 10, fontHeight is 50 and the baseline is 346.4 −
            // 148.2 − 10 = 188.2, so the box spans 148.2 to 198.2 around 173.2.
            float textBaseY = trueWh[1] - (trueWh[1] - fontHeight) / 2 - fontMetrics.bottom;
            // x is the hexagon's horizontal centre, which centres the text because textPaint is
            // centre-aligned.
            canvas.drawText(displayText, trueWh[0] / 2, textBaseY, textPaint);

            canvas.restore();
        }
    }

    /**
     * Each paint is created only once. Its colour is taken from the fields on every draw.
     */
    private void initPaints() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        // The colour is reapplied on every draw so that setBackGroundColor takes effect. Alpha is
        // then forced to 100 of 255, so the fill is translucent whatever alpha the colour had.
        fillPaint.setColor(backgroundColor);
        fillPaint.setAlpha(100);
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            // onDraw overwrites this size before any text is drawn.
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        textPaint.setColor(textColor);
    }

    /**
     * Scales uniformly by the larger of the two ratios, so the result covers the target in both
     * directions. For example, a 100×200 bitmap with a 300×400 target has ratios 3 and 2, takes 3
     * and becomes 300×600. Returns null if createBitmap throws.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float targetWidth, float targetHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = (targetWidth) / width;
        float scaleHeight = (targetHeight) / height;
        float scale = scaleHeight >= scaleWidth ? scaleHeight: scaleWidth;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = null;
        try {
            // 创建新的图片
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
                    height, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resizedBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    public void setOnHexagonClickListener(OnHexagonClickListener listener) {
        clickListener = listener;
    }

    public Path buildHexagonPath(float width, float height) {
        // The corner radius is a tenth of the width, for example 30 for width 300.
        float radius = (float) (0.1f * width);
        Path path = new Path();
        double randian30 = Math.PI / 6;
        double randian60 = Math.PI / 3;
        PointF a = new PointF();
        // a and b are where the two upper edges meet the top corner's circle. For width 300 and
        // radius 30 they are (135, 8.66) and (165, 8.66), r/(2√3) below the top.
        a.set((float) (width / 2 - radius * Math.sin(randian30)), (float) (radius * Math.sin(randian30) / Math.tan(randian60)));

        PointF b = new PointF();
        b.set((float) (width / 2 + radius * Math.sin(randian30)), (float) (radius * Math.sin(randian30) / Math.tan(randian60)));

        PointF c = new PointF();
        // c to l continue clockwise. Each pair marks where a straight edge meets a corner's
        // circle, with d/e and j/k on the vertical sides at x = width and x = 0.
        c.set((float) (width - radius * Math.tan(randian30) * Math.sin(randian60)), (float) (width / (4 * Math.cos(randian30)) - radius * Math.tan(randian30) * Math.sin(randian30)));

        PointF d = new PointF();
        d.set(width, (float) (width / (2 * Math.tan(randian60)) + radius * Math.tan(randian30)));

        PointF e = new PointF();
        e.set(width, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30)));

        PointF f = new PointF();
        f.set((float) (width - radius * Math.tan(randian30) * Math.cos(randian30)), (float) (height - width * Math.tan(randian30) / 2 + radius * Math.tan(randian30) * Math.sin(randian30)));

        PointF g = new PointF();
        g.set((float) (width / 2 + radius * Math.sin(randian30)), (float) (height - radius * Math.tan(randian30) * Math.sin(randian30)));

        PointF h = new PointF();
        h.set((float) (width / 2 - radius * Math.sin(randian30)), (float) (height - radius * Math.tan(randian30) * Math.sin(randian30)));

        PointF i = new PointF();
        i.set((float) (radius * Math.tan(randian30) * Math.sin(randian60)), (float) (height - width * Math.tan(randian30) / 2 + radius * Math.tan(randian30) * Math.sin(randian30)));

        PointF j = new PointF();
        j.set(0, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30)));

        PointF k = new PointF();
        k.set(0, (float) (width * Math.tan(randian30) / 2 + radius * Math.tan(randian30)));

        PointF l = new PointF();
        l.set((float) (radius * Math.tan(randian30) * Math.cos(randian30)), (float) (width * Math.tan(randian30) / 2 - radius * Math.tan(randian30) * Math.sin(randian30)));


        //圆弧参数
        RectF rf1 = new RectF();
        // Each RectF bounds a circle of the corner radius, centred on that corner's bisector
        // inside the shape. For the top corner the centre is r/sin60° below the vertex, (150,
        // 34.64) for width 300, so rf1 spans 120..180 by 4.64..64.64.
        rf1.set(width / 2 - radius, (float) (radius / Math.sin(randian60) - radius), width / 2 + radius, (float) (radius / Math.sin(randian60) + radius));

        RectF rf2 = new RectF();
        rf2.set(width - 2 * radius, (float) (width / (4 * Math.cos(randian30)) + radius * Math.tan(randian30) - radius), width, (float) (width / (4 * Math.cos(randian30)) + radius * Math.tan(randian30) + radius));

        RectF rf3 = new RectF();
        rf3.set(width - 2 * radius, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30) - radius), width, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30) + radius));

        RectF rf4 = new RectF();
        rf4.set(width / 2 - radius, (float) (height - radius / Math.cos(randian30) - radius), width / 2 + radius, (float) (height - radius / Math.cos(randian30) + radius));

        RectF rf5 = new RectF();
        rf5.set(0, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30) - radius), 2 * radius, (float) (height - width * Math.tan(randian30) / 2 - radius * Math.tan(randian30) + radius));

        RectF rf6 = new RectF();
        rf6.set(0, (float) (width * Math.tan(randian30) / 2 + radius * Math.tan(randian30) - radius), 2 * radius, (float) (width * Math.tan(randian30) / 2 + radius * Math.tan(randian30) + radius));

        // Android angles run clockwise from the positive x axis because y points down. So the six
        // 60° sweeps starting at −120, −60, 0, 60, 120 and 180 degrees round the top, upper-right,
        // lower-right, bottom, lower-left and upper-left corners in turn. Each arcTo also draws a
        // straight line from the current point to its arc's start.
        path.moveTo(a.x, a.y);
        path.arcTo(rf1, -120f, 60f);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.arcTo(rf2, -60f, 60f);
        path.lineTo(d.x, d.y);
        path.lineTo(e.x, e.y);
        path.arcTo(rf3, 0f, 60f);
        path.lineTo(f.x, f.y);
        path.lineTo(g.x, g.y);

        path.arcTo(rf4, 60f, 60f);
        path.lineTo(h.x, h.y);
        path.lineTo(i.x, i.y);

        path.arcTo(rf5, 120f, 60f);
        path.lineTo(j.x, j.y);
        path.lineTo(k.x, k.y);

        path.arcTo(rf6, 180f, 60f);
        path.lineTo(l.x, l.y);

        // close joins l back to a, drawing the last stretch of the upper-left edge.
        path.close();

        return path;
    }



    /**
     * 六边形点击事件
     */
    public interface OnHexagonClickListener {
        void onHexagonClick(View v);
    }
}
