/*
 * Stand-in for AppIntro's AppIntro activity (com.github.paolorotolo.appintro, served only for the old
 * support library, which an AndroidX app can't load): a small working replacement. It shows the added
 * slides one at a time over a bottom bar (built in code, no layout files) with SKIP, NEXT and, on the
 * last slide, DONE, above a separator line. The permissions tied to a slide number (1 = first slide)
 * are asked once, when that slide is reached. SKIP and DONE call the onSkipPressed/onDonePressed
 * hooks, which do nothing here; a subclass finishes in them. The views carry the ids appintro_frame,
 * appintro_separator, appintro_skip, appintro_next and appintro_done (stubs/res/values/appintro_ids.xml).
 */
package com.github.paolorotolo.appintro;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppIntro extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST = 1;

    private final List<Fragment> slides = new ArrayList<>();
    private final Map<Integer, String[]> permissionsBySlide = new HashMap<>();
    private int position = -1;
    private int frameId;
    private View separator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        FrameLayout frame = new FrameLayout(this);
        frameId = id("appintro_frame");
        frame.setId(frameId);
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        separator = new View(this);
        separator.setId(id("appintro_separator"));
        separator.setBackgroundColor(0x55FFFFFF);
        bottom.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
        // The bar has no slide indicator, unlike AppIntro, which shows progress dots by default.
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        skipButton = barButton("SKIP", id("appintro_skip"));
        nextButton = barButton("NEXT", id("appintro_next"));
        doneButton = barButton("DONE", id("appintro_done"));
        bar.addView(skipButton);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(nextButton);
        bar.addView(doneButton);
        bottom.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density)));
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        // Slides only move forward, by NEXT; unlike AppIntro's swipeable pager, there is no
        // swiping and no way back to an earlier slide.
        nextButton.setOnClickListener(v -> {
            if (position + 1 < slides.size()) {
                showSlide(position + 1);
            }
        });
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    /** The first slide appears once the subclass's onCreate added the slides. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (position >= 0) {
            updateButtons();
        }
    }

    /** The permissions are asked when slide number slideNumber (1 = first) is reached. */
    public void askForPermissions(String[] permissions, int slideNumber) {
        permissionsBySlide.put(slideNumber, permissions);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment currentSlide() {
        return position >= 0 ? slides.get(position) : null;
    }

    private void showSlide(int index) {
        position = index;
        getSupportFragmentManager().beginTransaction().replace(frameId, slides.get(index)).commitNow();
        updateButtons();
        String[] permissions = permissionsBySlide.remove(index + 1);
        if (permissions != null) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
            }
        }
    }

    private void updateButtons() {
        boolean last = position == slides.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    private Button barButton(String text, int id) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
