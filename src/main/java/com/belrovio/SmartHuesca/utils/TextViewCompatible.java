/*
 * TextView that sets a compound drawable on each side from the custom ViewCompatible attributes in
 * its layout, handled the same way as in ButtonCompatible. The constructors that take attributes
 * apply them once super has constructed the view, and the Context-only one applies none. On API 21
 * and later the TypedArray loads each drawable itself. Older versions go through
 * AppCompatResources by resource id so vector drawables still inflate.
 */
package com.belrovio.SmartHuesca.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.gberti.SmartHuesca.R;

@SuppressWarnings("unused")
public class TextViewCompatible extends AppCompatTextView {

    public TextViewCompatible(Context context) {

        super(context);
    }


    public TextViewCompatible(Context context, AttributeSet attrs) {

        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }


    public TextViewCompatible(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        applyCompoundDrawables(context, attrs);
    }

    private void applyCompoundDrawables(Context context, AttributeSet attrs) {

        if (attrs != null) {
            // Without attrs there is nothing to read, so no TypedArray is obtained and no
            // drawables are set.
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

                // A missing attribute yields the -1 default, which becomes a null drawable below
                // rather than a lookup with an invalid id.
                final int drawableLeftId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableLeft, -1);
                final int drawableRightId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableRight, -1);
                final int drawableBottomId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableBottom, -1);
                final int drawableTopId = ta.getResourceId(R.styleable.ViewCompatible_vcDrawableTop, -1);


                drawableLeft = drawableLeftId != -1 ? AppCompatResources.getDrawable(context, drawableLeftId) : null;
                drawableRight = drawableRightId != -1 ? AppCompatResources.getDrawable(context, drawableRightId) : null;
                drawableBottom = drawableBottomId != -1 ? AppCompatResources.getDrawable(context, drawableBottomId) : null;
                drawableTop = drawableTopId != -1 ? AppCompatResources.getDrawable(context, drawableTopId) : null;
            }

            // setCompoundDrawablesWithIntrinsicBounds takes left, top, right, bottom in that order
            // and sizes each drawable to its intrinsic dimensions; a null side shows nothing.
            setCompoundDrawablesWithIntrinsicBounds(
                    drawableLeft,
                    drawableTop,
                    drawableRight,
                    drawableBottom);

            // The TypedArray goes back to the shared pool here and must not be read afterwards.
            ta.recycle();
        }
    }
}
