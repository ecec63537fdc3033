/*
 * A MemberListPopup of Attention items labelled by display name. addAttention keeps each item and
 * its label at the same position, and the typed listener is adapted to the base class's generic
 * one.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;

import com.landatro.mobilemrb.home.vo.Attention;

/** Drop-down list of the members (display names) under the title bar; a tap reports the member. */
public class AttentionPopup extends MemberListPopup<Attention> {

    public interface OnAttentionSelectListener {
        void onAttentionSelected(Attention item, int position);
    }

    public AttentionPopup(Context context, int width, int height) {
        super(context, width, height);
    }

    public void addAttention(Attention attention) {
        add(attention, attention.getDisplayName());
    }

    /**
     * Replaces any listener set before. The popup stays open after a tap.
     */
    public void setOnAttentionSelectListener(final OnAttentionSelectListener listener) {
        setOnSelectListener(new OnSelectListener<Attention>() {
            @Override
            public void onSelected(Attention item, int position) {
                listener.onAttentionSelected(item, position);
            }
        });
    }
}
