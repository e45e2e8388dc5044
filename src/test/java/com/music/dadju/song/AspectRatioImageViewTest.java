/*
 * Checks how AspectRatioImageView measures under Robolectric. Each case builds a fresh view from
 * attributes, gives it a 400x200 drawable, puts it in a 600x400 FrameLayout, measures it against
 * the given specs and compares the measured size as a string.
 */
package com.music.dadju.song;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Serves only as a Context: the activity is built but never created.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with a 400x200 drawable, measured in the given box; returns "width x height". */
    private String measure(String mode, int width, int widthMode, int height, int heightMode, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            // The ratio is taken against an ancestor with the given id, which here is the
            // FrameLayout made below.
            attrs.addAttribute(R.attr.relativeViewId, "@id/cover").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.cover);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        ancestor.addView(view);
        // The drawable is 2:1, so an exact width of 300 gives a height of 150, and an exact height
        // of 300 gives a width of 600.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        assertEquals("300x150", measure("heightFromWidth", 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, null));
        assertEquals("600x300", measure("widthFromHeight", 1000, MeasureSpec.AT_MOST, 300, MeasureSpec.EXACTLY, null));
        // With both modes set and both sizes exact, the width decides: 300 gives 150, rather than
        // a height of 300 giving 600.
        assertEquals("300x150", measure("heightFromWidth|widthFromHeight", 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, null));
    }

    /**
     * The width stays at the exact 1000 asked for, and only the height derived from it follows the
     * cap.
     */
    @Test
    public void ancestorWithTheGivenIdCapsTheSize() {
        // 600 wide ancestor at ratio 0.5 caps the width to 300 and so the height to 150.
        assertEquals("1000x150", measure("heightFromWidth", 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, "0.5"));
        // Both ratios at 1.0 leave the cap out.
        assertEquals("1000x500", measure("heightFromWidth", 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, "1.0"));
    }
}
