/*
 * Checks how AspectRatioImageView sizes itself and how TintableImageView turns its tint into a
 * colour filter. measure builds the view from attributes and gives it a 200x100 drawable, so the
 * ratio is width twice height. It puts the view in a container in the activity's window and
 * measures it with exact specs. The assertions show which side the adjust attribute lets the view
 * change.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures the view in a 400x400 container with id content, shown in the activity's window. */
    private AspectRatioImageView measure(String adjust, String parentId, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // parentId is only set together with widthRatio; passing a null ratio leaves out both
        // attributes.
        if (widthRatio != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.R.id.content);
        container.addView(view);
        // Attaching the container gives the view a chain of ancestors up to the window's root,
        // which the parentId lookup walks.
        activity.setContentView(container, new FrameLayout.LayoutParams(400, 400));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioViewKeepsTheDrawableRatio() {
        // Both sides adjustable with a 300x300 spec: the width stays 300 and the height becomes
        // 300 / 2 = 150.
        AspectRatioImageView both = measure("height|width", null, null, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Only the height may change: the width spec of 300 holds, and the height becomes 150 even
        // though the spec asked for 40.
        AspectRatioImageView heightOnly = measure("height", null, null, 300, 40);
        assertEquals(300, heightOnly.getMeasuredWidth());
        assertEquals(150, heightOnly.getMeasuredHeight());

        // Only the width may change: the height spec of 50 holds, and the width becomes 50 * 2 =
        // 100 even though the spec asked for 10.
        AspectRatioImageView widthOnly = measure("width", null, null, 10, 50);
        assertEquals(100, widthOnly.getMeasuredWidth());
        assertEquals(50, widthOnly.getMeasuredHeight());
    }

    @Test
    public void aspectRatioViewIsCappedByTheNamedAncestor() {
        // The ancestor is 400 wide and the ratio is 0.5, so the width is capped at 200.
        AspectRatioImageView capped = measure("height|width", "@android:id/content", "0.5", 300, 300);
        // The capped width of 200 gives a height of 200 / 2 = 100, which keeps the drawable's
        // ratio.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // An id that no ancestor has: the walk ends at the window's root and nothing caps the size.
        AspectRatioImageView uncapped = measure("height|width", "@android:id/list", "0.5", 300, 300);
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void tintFollowsTheDrawableState() {
        // A tint attribute alone yields an SRC_IN filter in that colour.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // States are checked in order: the first entry needs pressed, and the empty set matches
        // any state. So the view is blue when not pressed and green when pressed.
        ColorStateList states = new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.GREEN, Color.BLUE});
        // The mode passed here replaces the SRC_IN from the attribute.
        view.setTintList(states, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null list clears the colour filter altogether.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
