/*
 * Step indicator LinearLayout with a step drawable background, centered children and 4-pixel
 * padding. setBackground with a state clears its children and adds a stretched image for PASSED or
 * a spinner for ACTIVE; other states leave it empty.
 */
package com.drarator.smartdrivingapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.utils.EnumSplashscreen;

public class StepView extends LinearLayout {
    /**
     * Starts as INACTIVE, matching the empty layout before any state is set.
     */
    private EnumSplashscreen mEnumSplashscreen = EnumSplashscreen.INACTIVE;

    public StepView(Context context) {
        super(context);
        setBackground();
    }

    public StepView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        // The transparent background is immediately replaced by the step drawable in
        // setBackground().
        setBackgroundResource(R.color.sdaTransparent);
        setBackground();
    }

    private void setBackground()
    {
        setBackgroundResource(R.drawable.step_background);
        setGravity(Gravity.CENTER);
        setPadding(4,4,4,4);
    }

    /**
     * Children are removed first so repeated calls replace, rather than stack, the indicator.
     */
    public final void setBackground(EnumSplashscreen pEnumSplashscreen)
    {
        mEnumSplashscreen = pEnumSplashscreen;
        removeAllViews();
        switch (pEnumSplashscreen)
        {
            case PASSED:
                ImageView imageview = new ImageView(getContext());
                imageview.setAdjustViewBounds(true);
                imageview.setImageResource(R.drawable.step_active);
                imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(imageview);
                break;

            case ACTIVE:
                ProgressBar progressbar = new ProgressBar(getContext());
                progressbar.setBackgroundResource(R.color.sdaTransparent);
                addView(progressbar);
                break;
        }
    }
}
