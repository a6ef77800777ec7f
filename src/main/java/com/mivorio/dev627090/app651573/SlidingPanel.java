/*
 * Extends LinearLayout with an animation duration read from XML attributes, a fade animation
 * loaded from resources, and a listener that hides the panel when an animation ends. SavedState
 * writes the view's base state and then one visibility int, and reads them back in the same order.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/// <summary>
/// A LinearLayout with a configurable animation duration and a fade animation
/// </summary>
public class SlidingPanel extends LinearLayout {

    /**
     * Default of 300 applies only if the styled-attribute read in the constructor is skipped; the
     * read itself also falls back to 300.
     */
    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read in the animation duration
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; when the XML omits it,
        // getInt returns 300.
        duration = a.getInt(0, 300);
        // The array must be recycled only after every read, since values cannot be read from a
        // recycled TypedArray.
        a.recycle();

        // Load the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context,R.anim.fade);

    }

    /// <summary>
    /// Hides the panel once an animation ends
    /// </summary>
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking up layout space.
            setVisibility(GONE);
        }
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * The read order must mirror writeToParcel: base state first, then the visibility int, or
         * the value is read from the wrong position.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
