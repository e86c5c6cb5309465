/*
 * Stand-in for AppIntro's AppIntroFragment (com.github.paolorotolo.appintro, served only for the old
 * support library): a slide showing a title, an image and a description on a background colour,
 * built in code.
 */
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Builds each slide in code as a vertical column whose title, image and description share the
 * height 2:5:3, with white text over the given background colour. Unlike AppIntro's slide, which
 * inflates the library's layout resource, it uses no layout file and extends the AndroidX Fragment
 * directly.
 */
public final class AppIntroFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";

    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
        AppIntroFragment slide = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_DESC, description);
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        int side = (int) (24 * density);

        LinearLayout slide = new LinearLayout(context);
        slide.setOrientation(LinearLayout.VERTICAL);
        slide.setGravity(Gravity.CENTER_HORIZONTAL);
        slide.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        // The bottom padding leaves room for the intro's button bar, drawn over the slide.
        slide.setPadding(side, side, side, (int) (64 * density));

        TextView title = new TextView(context);
        title.setText(args.getCharSequence(ARG_TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        slide.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f));

        ImageView image = new ImageView(context);
        image.setImageResource(args.getInt(ARG_DRAWABLE));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        slide.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 5f));

        TextView description = new TextView(context);
        description.setText(args.getCharSequence(ARG_DESC));
        description.setTextColor(Color.WHITE);
        description.setTextSize(16);
        description.setGravity(Gravity.CENTER);
        slide.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f));
        return slide;
    }
}
