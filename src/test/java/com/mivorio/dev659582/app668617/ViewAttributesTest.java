/*
 * Builds custom views from attribute sets made with Robolectric and checks how each one uses its
 * attributes. TintableImageView's colour filter follows the state of its tint list, SlidingPanel's
 * duration falls back to 300, and AspectRatioImageView derives one side from the drawable's ratio.
 * MaxTextureSizeLinearLayout records the maximum texture size into static fields only when drawn
 * on a hardware-accelerated canvas.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewAttributesTest {

    /**
     * A set-up Activity gives each view its context and theme.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsByTheStateOfItsTintList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // While enabled, the tint list's default colour is applied with SRC_IN; once disabled, its
        // disabled colour, here with alpha 0x80, takes over.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDurationOrKeeps300() throws Exception {
        // setAccessible allows the field to be read whatever its access.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        assertEquals(500, duration.getInt(new SlidingPanel(activity, attrs)));
        // An empty attribute set keeps the default of 300.
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheDrawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        AspectRatioImageView byWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratioMode, "width").build());
        byWidth.setImageDrawable(drawable);
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // An exact width of 300 with a 200 by 100 drawable gives a height of 300 * 100 / 200 =
        // 150.
        assertEquals(150, byWidth.getMeasuredHeight());
        AspectRatioImageView byHeight = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratioMode, "height").build());
        byHeight.setImageDrawable(drawable);
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // An exact height of 50 gives a width of 50 * 200 / 100 = 100.
        assertEquals(100, byHeight.getMeasuredWidth());
        // A reference view that is no ancestor caps nothing
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/title").addAttribute(R.attr.widthRatio, "0.5").build());
        // Attaching the view lets it look up its reference view; @id/title is no ancestor of it,
        // so the width stays at the exact 300 instead of being cut by the ratio 0.5.
        activity.setContentView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeIsRecordedFromAHardwareCanvasOnly() {
        // The fields are static and shared by every test in the process, so they are reset before
        // checking that they change.
        MaxTextureSize.width = 0;
        MaxTextureSize.height = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, MaxTextureSize.width);
        // A software canvas leaves both sizes at 0 and willNotDraw still set.
        assertTrue(layout.willNotDraw());
        // This canvas pretends to be hardware-accelerated and reports limits of 4096 by 2048,
        // which are expected to be copied into the static fields.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
    }
}
