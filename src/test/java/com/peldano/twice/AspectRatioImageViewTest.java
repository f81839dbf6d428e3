/*
 * Checks that AspectRatioImageView takes its width from a share of an anchor view and its height
 * from the drawable's ratio. placed builds the view from an attribute set that names the anchor by
 * id, puts it inside a 1000 by 1000 frame carrying that id, gives it a 200 by 100 bitmap and
 * measures it with an 800 px upper bound on both sides.
 */
package com.peldano.twice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView placed(final Activity activity, final String fit,
        final String widthRatio) {
        // "@+id/recycler" resolves to the same R.id.recycler that the anchor gets below, so the
        // view's own parent serves as its anchor.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, fit)
            .addAttribute(R.attr.ratioViewId, "@+id/recycler")
            .addAttribute(R.attr.widthRatio, widthRatio)
            .build();
        final FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.recycler);
        // The anchor is never measured, so its 1000 px size comes only from these layout params;
        // the expected 500 and 250 follow from it.
        anchor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        anchor.addView(view);
        // The 800 px AT_MOST bound lies above the 500 px the ratio asks for, so the result comes
        // from the ratio and not from the bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheDrawablesRatioWithinTheAnchorsShare() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final AspectRatioImageView both = placed(activity, "width|height", "0.5");
        // half of the 1000 px anchor bounds the width; the height follows the 2:1 drawable
        assertEquals(500, both.getMeasuredWidth());
        assertEquals(250, both.getMeasuredHeight());

        // fitting the width alone: a quarter of the anchor is 250 px wide, so 125 px high
        assertEquals(125, placed(activity, "width", "0.25").getMeasuredHeight());
    }
}
