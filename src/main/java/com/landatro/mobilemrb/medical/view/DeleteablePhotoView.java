package com.landatro.mobilemrb.medical.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.landatro.mobilemrb.utils.DensityUtil;

/**
 * A photo thumbnail with a delete button in its corner. The button sits in an inner frame, so the
 * container that holds this view is the button's third parent.
 */
public class DeleteablePhotoView extends FrameLayout {
    private final ImageView scalePreview;
    private final ImageButton deletePreview;

    public DeleteablePhotoView(Context context) {
        super(context);
        int size = DensityUtil.dip2px(context, 70f);
        FrameLayout inner = new FrameLayout(context);
        addView(inner, new LayoutParams(size, size));
        scalePreview = new ImageView(context);
        scalePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        inner.addView(scalePreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        deletePreview = new ImageButton(context);
        deletePreview.setImageResource(android.R.drawable.ic_delete);
        deletePreview.setBackgroundColor(0);
        int button = DensityUtil.dip2px(context, 24f);
        inner.addView(deletePreview, new LayoutParams(button, button, Gravity.TOP | Gravity.END));
    }

    public ImageView getScalePreview() {
        return scalePreview;
    }

    public ImageButton getDeletePreview() {
        return deletePreview;
    }
}
