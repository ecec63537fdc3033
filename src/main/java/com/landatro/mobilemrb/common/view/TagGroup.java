/*
 * Holds tags as TextView children of a flow layout and keeps each tag's checked state in the
 * child's selected flag. addTag builds each child with its padding, colours and handlers; the
 * handlers report to whichever listener is set at the moment of the tap. onMeasure and onLayout
 * walk the children with the same row-breaking rule, so the measured size matches where children
 * are placed. getTags, removeTag and the checked setters read children by index and cast each one
 * to TextView.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

import java.util.List;

/**
 * Tags laid out in wrapping rows. A tap toggles a tag checked (onTagChecked/onTagUnchecked);
 * with an OnTagNeedDeleteListener a tap that checks a tag asks it to delete the tag instead
 * (onNeedDelete). A long press removes the tag (onDelete). appendTag adds and reports onAppend.
 */
public class TagGroup extends ViewGroup {

    public interface OnTagChangeListener {
        void onAppend(TagGroup tagGroup, String tag);

        void onDelete(TagGroup tagGroup, String tag);

        void onTagChecked(TagGroup tagGroup, String tag);

        void onTagUnchecked(TagGroup tagGroup, String tag);
    }

    public interface OnTagNeedDeleteListener {
        void onNeedDelete(TagGroup tagGroup, String tag);

        void onDeleteConfirmed(TagGroup tagGroup, String tag);

        void onDeleteDismissed(TagGroup tagGroup, String tag);
    }

    /**
     * Six density-independent pixels converted to pixels: the gap between tags and between rows,
     * and the base unit of each tag's padding.
     */
    private final int spacing;
    private OnTagChangeListener onTagChangeListener;
    /**
     * When set, it takes over taps that check a tag, and onTagChangeListener then hears no
     * onTagChecked.
     */
    private OnTagNeedDeleteListener mOnTagNeedDeleteListener;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setOnTagChangeListener(OnTagChangeListener listener) {
        onTagChangeListener = listener;
    }

    public void setmOnTagNeedDeleteListener(OnTagNeedDeleteListener listener) {
        mOnTagNeedDeleteListener = listener;
    }

    /** Adds a tag without telling the listener. */
    public void addTag(CharSequence text) {
        final TextView tag = new TextView(getContext());
        tag.setText(text);
        int pad = spacing;
        // Horizontal padding is twice the vertical: 12dp left and right, 6dp top and bottom.
        tag.setPadding(pad * 2, pad, pad * 2, pad);
        setChecked(tag, false);
        tag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected flag is the checked state, so a tap flips it before reporting.
                boolean check = !tag.isSelected();
                setChecked(tag, check);
                String name = tag.getText().toString();
                // The tag stays checked after onNeedDelete; nothing here unchecks or removes it.
                if (check && mOnTagNeedDeleteListener != null) {
                    mOnTagNeedDeleteListener.onNeedDelete(TagGroup.this, name);
                } else if (onTagChangeListener != null) {
                    if (check) onTagChangeListener.onTagChecked(TagGroup.this, name);
                    else onTagChangeListener.onTagUnchecked(TagGroup.this, name);
                }
            }
        });
        tag.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The text is read before removal so the listener receives the name of the removed
                // tag.
                String name = tag.getText().toString();
                removeView(tag);
                if (onTagChangeListener != null) {
                    onTagChangeListener.onDelete(TagGroup.this, name);
                }
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
        // Children are appended in order, so a child index is the insertion order used by getTags
        // and setTagViewChecked.
        addView(tag);
    }

    /** Adds a tag and tells the listener (onAppend). */
    public void appendTag(CharSequence text) {
        addTag(text);
        if (onTagChangeListener != null) {
            // Called after the view is added, so the listener already sees the new tag in getTags.
            onTagChangeListener.onAppend(this, text.toString());
        }
    }

    public void setTags(List<String> tags) {
        // Replaces every tag without notifying the listener, since addTag reports nothing.
        removeAllTags();
        for (String tag : tags) {
            addTag(tag);
        }
    }

    public String[] getTags() {
        String[] tags = new String[getChildCount()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = ((TextView) getChildAt(i)).getText().toString();
        }
        return tags;
    }

    public void removeTag(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            // Only the first tag with equal text is removed; duplicates remain, an unknown text
            // does nothing, and no listener is told.
            if (((TextView) getChildAt(i)).getText().toString().equals(text)) {
                removeViewAt(i);
                return;
            }
        }
    }

    public void removeAllTags() {
        removeAllViews();
    }

    /** Checks the tag at index (an index out of range, such as -1, does nothing). */
    public void setTagViewChecked(int index) {
        if (index >= 0 && index < getChildCount()) {
            setChecked((TextView) getChildAt(index), true);
        }
    }

    public void setTagViewUnChecked(int index) {
        if (index >= 0 && index < getChildCount()) {
            setChecked((TextView) getChildAt(index), false);
        }
    }

    private void setChecked(TextView tag, boolean checked) {
        tag.setSelected(checked);
        // Background and text colour follow the state so the look always matches isSelected.
        tag.setBackgroundResource(checked ? R.drawable.tag_checked_bg : R.drawable.tag_normal_bg);
        tag.setTextColor(getResources().getColor(checked ? R.color.white : R.color.textcolor_dark));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit every tag fits on one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = Integer.MAX_VALUE;
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, maxRight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Wraps when the tag would cross the right padding, but never before a row's first
            // tag, so a tag wider than the view sits alone on its row and overflows it.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // x then includes a trailing gap after the last tag of a row, so maxRight is the
            // widest row's width plus one spacing.
            x += child.getMeasuredWidth() + spacing;
            maxRight = Math.max(maxRight, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Example: two rows of 40px-high tags, 6px spacing and no padding give 40 + 6 + 40 = 86.
        int height = y + rowHeight + getPaddingBottom();
        // Width is the widest row plus right padding, capped at the available width, then
        // reconciled with the spec.
        setMeasuredDimension(resolveSize(Math.min(maxRight + getPaddingRight(), width), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Same wrap rule as onMeasure, using the width actually assigned, so rows break where
            // measurement assumed when the view gets the width it asked for.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
