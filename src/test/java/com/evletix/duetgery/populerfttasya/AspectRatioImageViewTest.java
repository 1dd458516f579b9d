/*
 * Checks how AspectRatioImageView sizes itself around a 200 x 100 bitmap. view() builds the view
 * from an autoFrom value and, optionally, a width ratio together with the id of the parent it
 * refers to, and measure() runs one measure pass with an exact width and an at-most height and
 * reports the result as WxH for easy comparison.
 */
package com.evletix.duetgery.populerfttasya;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view of a 200 x 100 picture, made with those attributes. */
    private AspectRatioImageView view(String autoFrom, String widthRatio, String ratioParent) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.autoFrom, autoFrom);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, ratioParent);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Giving the bitmap the display's density keeps BitmapDrawable from scaling it, so its
        // intrinsic size stays 200 x 100 and the expected ratio is 2:1.
        picture.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), picture));
        return view;
    }

    private static String measure(View view, int width, int height) {
        // The width is fixed and the height only capped, so the view is free to choose its height
        // from the ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void oneSideFollowsTheOtherByTheDrawablesRatio() {
        // Expected: an exact width of 300 gives height 150, and a height capped at 80 gives width
        // 160, both at 2:1.
        assertEquals("300x150", measure(view("heightFromWidth", null, null), 300, 1000));
        assertEquals("160x80", measure(view("widthFromHeight", null, null), 1000, 80));
        // With both directions allowed and 280 on each side, the expected result keeps the width
        // and halves it for the height, 140, which fits under the cap.
        assertEquals("280x140", measure(view("heightFromWidth|widthFromHeight", null, null), 280, 280));
    }

    @Test
    public void theRatioParentCapsTheSize() {
        FrameLayout parent = new FrameLayout(context);
        // The id matches the ratioParent attribute given below, so the view can find this parent
        // by id.
        parent.setId(R.id.recycler);
        AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "0.5", "@id/recycler");
        parent.addView(view);
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 600));
        // Expected: half of the parent's 300 width caps the view at 150, and 2:1 then gives 75,
        // even though 280 was offered.
        assertEquals("150x75", measure(view, 280, 280));
    }
}
