/*
 * Checks how AspectRatioImageView measures itself from its aspectRatioSizing flags, an optional
 * reference ancestor with width and height ratios, and the shape of its drawable. Each test builds
 * the view from a Robolectric attribute set, measures it with exact specs and compares the
 * measured width and height with sizes worked out from a 2:1 bitmap.
 */
package com.valtavel.read.assalehine;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds the view from attributes. The reference id and both ratios are added together, and
     * only when widthRatio is non-null, so a null widthRatio gives a view with sizing flags alone
     * and heightRatio is then ignored.
     */
    private static AspectRatioImageView view(final String sizing, final String widthRatio,
                                             final String heightRatio, final boolean withDrawable) {
        final Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioSizing, sizing);
        if (widthRatio != null) {
            // The reference is named by the recycler id, so a test that passes ratios must put an
            // ancestor with that id above the view.
            builder.addAttribute(R.attr.referenceView, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        final AttributeSet attrs = builder.build();
        final AspectRatioImageView view = new AspectRatioImageView(Device.app(), attrs);
        if (withDrawable) {
            // The 200 x 100 bitmap makes the drawable 2:1, so each expected size below has a width
            // twice its height.
            view.setImageDrawable(new BitmapDrawable(Device.app().getResources(),
                    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        }
        return view;
    }

    private static int[] measure(final View view, final int width, final int height) {
        // Both specs are EXACTLY, so any size other than the one passed in comes from the view's
        // own measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesToTheDrawableCappedByTheReferenceAncestor() {
        final AspectRatioImageView view = view("width|height", "0.5", "0.25", true);
        final FrameLayout ancestor = new FrameLayout(Device.app());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so its only size is these 800 x 800 layout
        // params; the 0.5 and 0.25 ratios apply to them.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 800));
        final FrameLayout parent = new FrameLayout(Device.app());
        // A plain FrameLayout sits between the view and the ancestor, so the reference is reached
        // as a grandparent rather than as the direct parent.
        ancestor.addView(parent);
        parent.addView(view);

        // Limits 400 x 200 from the ancestor; a 2:1 drawable fits as 400 x 200.
        final int[] size = measure(view, 1000, 1000);
        // The 1000 x 1000 spec is larger than both limits, so the cap decides the size, not the
        // spec.
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void eachSizingFlagFollowsItsSide() {
        // Width only: the height follows the width.
        assertEquals(150, measure(view("width", null, null, true), 300, 999)[1]);
        // Height only: the width follows the height.
        assertEquals(200, measure(view("height", null, null, true), 999, 100)[0]);
        // Both: the drawable fits inside both limits.
        final int[] both = measure(view("width|height", null, null, true), 300, 300);
        // A 300 width gives a 2:1 height of 150, which is under the 300 height limit, so the width
        // is the binding side.
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        // No drawable: the spec stands.
        final int[] plain = measure(view("width|height", null, null, false), 300, 250);
        // Without a drawable there is no ratio to apply, so the exact 300 x 250 spec comes back
        // unchanged.
        assertEquals(300, plain[0]);
        assertEquals(250, plain[1]);
    }
}
