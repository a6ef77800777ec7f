/*
 * Tints an ImageView's drawable with a colour filter whose colour is picked from a ColorStateList
 * using the view's current drawable state. The attribute constructors read the list from styleable
 * index 0 and apply it at once. drawableStateChanged reapplies the colour whenever the list is
 * stateful. The static setTint swaps the image and the tint together, and goes through private
 * wrappers that call ImageView's filter methods directly.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * Null means no tint, so applyTint and drawableStateChanged leave the filter alone.
     */
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * No attributes are read here, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if(tintList != null) {
            // If no state in the list matches, the colour is 0, which under SRC_IN draws the image
            // fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if(null != context) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableIds.TintableImageView, defStyleAttr, 0);
                // A resource id is resolved through AppCompatResources so colour selectors load
                // correctly. A literal colour has id 0 and is wrapped by getColorStateList
                // instead.
                int tintListId = a.getResourceId(0, 0);
                if(tintListId!= 0) {
                    tintList =  AppCompatResources.getColorStateList(context, tintListId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();

                // Apply the tint
                applyTint();
            }

        } catch(Resources.NotFoundException ex) {
            // Missing tint resources are ignored
        }
    }

    /**
     * For example, colorResId 0 with a null list removes the image and clears any filter.
     */
    public static void setTint(TintableImageView tintableImageView, int colorResId, ColorStateList tintColorList) {
        if(null == tintableImageView) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }
        if(colorResId != 0) {
            tintableImageView.setImageResource(colorResId);
        } else {
            tintableImageView.setImageDrawable(null);
        }
        tintableImageView.tintList = tintColorList;
        // The mode is forced back to SRC_IN on every call.
        tintableImageView.tintMode = PorterDuff.Mode.SRC_IN;

        if(tintColorList != null) {
            tintableImageView.superSetColorFilter(tintColorList.getColorForState(tintableImageView.getDrawableState(), 0), tintableImageView.tintMode);
            // Redraws the view so the new filter shows at once.
            tintableImageView.invalidate();
        } else {
            tintableImageView.superClearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one colour, so there is nothing to reapply.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    /**
     * Lets the static setTint reach ImageView's setColorFilter directly.
     */
    private void superSetColorFilter(int color, PorterDuff.Mode mode) {
        super.setColorFilter(color, mode);
    }

    private void superClearColorFilter() {
        super.clearColorFilter();
    }
}
