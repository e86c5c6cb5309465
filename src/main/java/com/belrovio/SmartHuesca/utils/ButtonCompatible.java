/*
 * Button whose left, top, right and bottom drawables come from the custom ViewCompatible
 * attributes in its layout XML. The two constructors that receive attributes read them after super
 * has built the view. The Context-only constructor has no attributes and sets none. Below API 21
 * each drawable is resolved from its resource id through AppCompatResources, which can load vector
 * drawables on older platforms.
 */
package com.belrovio.SmartHuesca.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.gberti.SmartHuesca.R;

public class ButtonCompatible extends AppCompatButton {

    @SuppressWarnings("unused")
    public ButtonCompatible(Context context) {

        super(context);
    }


    @SuppressWarnings("unused")
    public ButtonCompatible(Context context, AttributeSet attrs) {

        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }


    @SuppressWarnings("unused")
    public ButtonCompatible(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        applyCompoundDrawables(context, attrs);

    }

    private void applyCompoundDrawables(Context context, AttributeSet attrs) {


        if (attrs != null) {
            // Nothing is read or set when attrs is null.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewCompatible);


            Drawable drawableLeft;
            Drawable drawableRight;
            Drawable drawableBottom;
            Drawable drawableTop;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = ta.getDrawable(R.styleable.ViewCompatible_vcDrawableLeft);
                drawableRight = ta.getDrawable(R.styleable.ViewCompatible_vcDrawableRight);
                drawableBottom = ta.getDrawable(R.styleable.ViewCompatible_vcDrawableBottom);
                drawableTop = ta.getDrawable(R.styleable.ViewCompatible_vcDrawableTop);
            } else {

                // -1 stands for an attribute absent from the layout, which the lines below turn
                // into a null drawable.
                final int drawableLeftId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableLeft, -1);
                final int drawableRightId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableRight, -1);
                final int drawableBottomId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableBottom, -1);
                final int drawableTopId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableTop, -1);


                drawableLeft = drawableLeftId != -1 ? AppCompatResources.getDrawable(context, drawableLeftId) : null;
                drawableRight = drawableRightId != -1 ? AppCompatResources.getDrawable(context, drawableRightId) : null;
                drawableBottom = drawableBottomId != -1 ? AppCompatResources.getDrawable(context, drawableBottomId) : null;
                drawableTop = drawableTopId != -1 ? AppCompatResources.getDrawable(context, drawableTopId) : null;
            }


            // The argument order is left, top, right, bottom, unlike the read order above. Each
            // drawable is drawn at its own intrinsic size, and null leaves that side empty.
            setCompoundDrawablesWithIntrinsicBounds(
                    drawableLeft,
                    drawableTop,
                    drawableRight,
                    drawableBottom);

            // Recycled only after every value has been read, since the TypedArray may not be used
            // once it is returned to the pool.
            ta.recycle();
        }
    }
}
