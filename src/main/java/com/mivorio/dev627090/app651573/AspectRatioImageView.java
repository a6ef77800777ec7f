/*
 * Image view that sizes itself from its drawable's aspect ratio. It can keep one side from the
 * parent's measure spec and derive the other side, or it can fit the whole drawable inside the
 * available box. Before that, an optional ancestor named by a reference id can cap the available
 * width and height at a fraction of that ancestor's size. The settings are read once from styled
 * attributes in the constructor and used on every measure pass.
 */
package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double  widthRatio;
    private final double  heightRatio;
    private final int     referenceViewId;

    public AspectRatioImageView( Context context, AttributeSet attributes )
    {
        this( context, attributes, 0 );
    }

    public AspectRatioImageView( Context context, AttributeSet attributes, int defaultStyle )
    {
        super( context, attributes, defaultStyle );

        TypedArray a = context.obtainStyledAttributes( attributes, StyleableIds.AspectRatioImageView, defaultStyle, 0 );

        // Attribute index 0 is a bit set: 1 sets matchWidth, 2 sets matchHeight and 3 sets both.
        // When absent it defaults to 0, which leaves plain ImageView measuring.
        matchWidth      = (a.getInt( 0, 0 ) & 1) == 1;
        matchHeight     = (a.getInt( 0, 0 ) & 2) == 2;
        // -1 means no reference view, and onMeasure then skips the ancestor capping.
        referenceViewId = a.getResourceId( 1, -1 );
        // Both ratios default to 1.0, and when both are 1.0 the reference view is ignored
        // entirely.
        widthRatio      = (double)a.getFloat( 2, 1.0f );
        heightRatio     = (double)a.getFloat( 3, 1.0f );

        // The TypedArray must be recycled after the last read, and every value is copied into a
        // final field before this point.
        a.recycle();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int widthMode = MeasureSpec.getMode( widthMeasureSpec );
        int heightMode = MeasureSpec.getMode( heightMeasureSpec );

        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        int widthOffset = getPaddingLeft() + getPaddingRight();
        int heightOffset = getPaddingTop() + getPaddingBottom();

        // This is the content area inside the padding; the padding is added back when the exact
        // specs are built below.
        double width  = MeasureSpec.getSize( widthMeasureSpec )  - widthOffset;
        double height = (double)(MeasureSpec.getSize( heightMeasureSpec ) - heightOffset);

        if ( referenceViewId != -1 )
        {
            if ( widthRatio != 1.0 || heightRatio != 1.0 )
            {
                View container = getParent() instanceof View ? (View)getParent() : null;
                // Walks up the parent chain until it finds a view with the reference id or passes
                // the root. Only the nearest match is used, and the loop stops there even when
                // that view has no layout params.
                while ( container != null )
                {
                    if ( container.getId() == referenceViewId )
                    {
                        ViewGroup.LayoutParams lp = container.getLayoutParams();

                        if ( lp != null )
                        {
                            // A fixed layout size above 0 wins; match_parent and wrap_content are
                            // negative constants, so the ancestor's measured size is used instead.
                            // E.g. lp.height 400, heightRatio 0.5 and vertical padding 20 give
                            // newH 180, so an available height of 300 is cut to 180.
                            double newW = lp.width  > 0 ? (double)lp.width * widthRatio - (double)widthOffset
                                                        : (double)container.getMeasuredWidth() * widthRatio - (double)widthOffset;

                            double newH = lp.height > 0 ? (double)lp.height * heightRatio - (double)heightOffset
                                                        : (double)container.getMeasuredHeight() * heightRatio - (double)heightOffset;

                            // Caps only shrink the available size and never grow it, and
                            // non-positive caps are ignored.
                            if ( newH > 0.0 && height > newH )
                                height = newH;

                            if ( newW > 0.0 && width > newW )
                                width = newW;
                        }
                        break;
                    }
                    else
                    {
                        container = container.getParent() instanceof View ? (View)container.getParent() : null;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();

        if ( drawable != null )
        {
            if ( matchWidth && matchHeight )
            {
                double drawableW = (double)drawable.getIntrinsicWidth();
                double drawableH = (double)drawable.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, and a 0 size also fails this
                // check; both fall back to normal ImageView measuring.
                if ( drawableW > 0.0 && drawableH > 0.0 )
                {
                    // The smaller scale factor fits the drawable inside both limits. E.g. a
                    // 200x100 drawable in a 300x100 area gives min(1.5, 1.0) = 1.0, so the view
                    // becomes 200x100 plus padding. Adding 0.5 before the int cast rounds to the
                    // nearest pixel.
                    double modifier = Math.min( Math.abs( width / drawableW ), Math.abs( height / drawableH ) );
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ((int)(drawableW * modifier + 0.5)) + widthOffset, MeasureSpec.EXACTLY ),
                                     MeasureSpec.makeMeasureSpec( ((int)(drawableH * modifier + 0.5)) + heightOffset, MeasureSpec.EXACTLY ) );
                }
                else
                {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( matchWidth )
            {
                double drawableW = (double)drawable.getIntrinsicWidth();

                if ( drawableW > 0.0 )
                {
                    // The width spec passes through unchanged and the height follows the
                    // drawable's ratio: width 300 with a 200x100 drawable gives height 150 plus
                    // vertical padding.
                    super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( ((int)((width * (double)drawable.getIntrinsicHeight()) / drawableW + 0.5)) + heightOffset, MeasureSpec.EXACTLY ) );
                }
                else
                {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( matchHeight )
            {
                double drawableH = (double)drawable.getIntrinsicHeight();

                if ( drawableH > 0.0 )
                {
                    // Mirror of the width case: height 100 with a 200x100 drawable gives width 200
                    // plus horizontal padding.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ((int)((height * (double)drawable.getIntrinsicWidth()) / drawableH + 0.5)) + widthOffset, MeasureSpec.EXACTLY ), heightMeasureSpec );
                }
                else
                {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else
            {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        }
        else
        {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }
}

//********************************************************************************
// end of file
//********************************************************************************
