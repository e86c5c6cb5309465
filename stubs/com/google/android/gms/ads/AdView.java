/*
 * Stand-in for Google Mobile Ads (AdMob) AdView: a plain View that layouts can hold, with the XML
 * attributes adSize and adUnitId (declared in stubs/res/values/attrs.xml; only adSize is read). It
 * takes the banner's space (adSize BANNER: 320x50 dp) and shows nothing; loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private String adSize;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adSize = attribute(context, attrs, "adSize");
    }

    private static String attribute(Context context, AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                int res = attrs.getAttributeResourceValue(i, 0);
                return res != 0 ? context.getString(res) : attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ("BANNER".equals(adSize)) {
            float density = getResources().getDisplayMetrics().density;
            setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                    resolveSize((int) (50 * density), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
