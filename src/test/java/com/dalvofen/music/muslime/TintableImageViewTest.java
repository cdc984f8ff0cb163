/*
 * Checks that TintableImageView turns its tint into a colour filter. A plain tint colour gives an
 * SRC_IN filter, no tint gives none, and a colour state list gives a filter that follows the
 * drawable state. setTint with a mode replaces the filter, and a null tint clears it.
 */
package com.dalvofen.music.muslime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from an attribute set that carries a tint only when one is given.
     */
    private TintableImageView inflate(String tint) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (tint != null) {
            attrs.addAttribute(R.attr.tint, tint);
        }
        return new TintableImageView(context, attrs.build());
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void tintAttributeSetsTheColourFilter() {
        assertEquals(filter(Color.RED), inflate("#ff0000").getColorFilter());
        assertNull(inflate(null).getColorFilter());

        TintableImageView view = inflate("@android:color/primary_text_dark");
        ColorStateList list = context.getColorStateList(android.R.color.primary_text_dark);
        // The expected colour is looked up for the view's current drawable state, so disabling the
        // view must change the filter to the disabled colour.
        int enabled = list.getColorForState(view.getDrawableState(), Color.TRANSPARENT);
        assertEquals(filter(enabled), view.getColorFilter());
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), Color.TRANSPARENT);
        assertEquals(filter(disabled), view.getColorFilter());
        // The enabled and disabled colours must differ, or the state check above would prove
        // nothing.
        assertEquals(false, enabled == disabled);

        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }
}
