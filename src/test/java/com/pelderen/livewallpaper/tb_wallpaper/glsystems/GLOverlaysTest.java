/*
 * Robolectric checks for three overlays (the first-time notification, the re-engage notification
 * and the slideshow), run with null GL arguments. start gives an overlay a 480x800 surface. frame
 * advances the shared global variable pool and then calls update and the four draw hooks in a
 * fixed order. The checks read the overlays' fields mBitmap, mScale and mTexture directly, and
 * touch builds motion events for the re-engage tap.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import com.pelderen.fancylivewallpaper.R;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GLOverlaysTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One pool serves every overlay built in these checks and is advanced once per frame.
     */
    private final GL2GlobalVarPool pool = new GL2GlobalVarPool(ctx);

    /** Starts the overlay on a 480x800 surface, as the renderer does. */
    private <T extends GLSystem> T start(T overlay) {
        overlay.onSurfaceCreated(null);
        overlay.onSurfaceChanged(null, 480, 800);
        return overlay;
    }

    /** One frame of the given seconds, as the engine runs it. */
    private void frame(GLSystem overlay, float seconds) {
        // The pool is advanced before the overlay's update, the same order the engine uses.
        pool.update(seconds);
        overlay.update(null, seconds);
        overlay.onAfterBkgDraw(null);
        overlay.onBeforeWaterDraw(null);
        overlay.onAfterWaterDraw(null);
        overlay.onAfterDraw(null);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state. Only action and
        // position matter here.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void firstTimeNotificationPulsesWithinItsScaleRangeUntilEmptied() {
        GLNotifFirstTimeCustomize notif = new GLNotifFirstTimeCustomize(0, pool, ctx);
        notif.setConfig(ctx, R.drawable.notif_customize, R.string.notif_customize_me);
        notif.setScaleMinMax(1.5f, 2f);
        start(notif);
        // The bitmap keeps the drawable's intrinsic width, so it is not scaled when loaded.
        assertEquals(ctx.getDrawable(R.drawable.notif_customize).getIntrinsicWidth(), notif.mBitmap.getWidth());

        Set<Float> scales = new HashSet<>();
        // Eight frames of 0.3 s cover 2.4 s. The scale must stay inside [1.5, 2] and take more
        // than one value, so it pulses and is not fixed.
        for (int i = 0; i < 8; ++i) {
            frame(notif, 0.3f);
            assertTrue(notif.mScale >= 1.5f && notif.mScale <= 2f);
            scales.add(notif.mScale);
        }
        assertTrue(scales.size() > 1);
        assertNotEquals(0, notif.mTexture);

        // setEmpty takes effect on the next frame, which releases the bitmap and resets the
        // texture id to 0.
        notif.setEmpty();
        frame(notif, 0.3f);
        assertNull(notif.mBitmap);
        assertEquals(0, notif.mTexture);
    }

    @Test
    public void reEngageShowsForAReturningUserAndHidesOnATapInside() {
        // With no "max_step" saved, the notification has nothing to show from the start.
        assertNull(new GLNotifReEngage(0, pool, ctx).mBitmap);

        Utils.getSharedPrefs(ctx).edit().putInt("max_step", 1).commit();
        GLNotifReEngage notif = start(new GLNotifReEngage(0, pool, ctx));
        frame(notif, 0.1f);
        // A lone up at a corner and a down at the centre leave it shown. Only the up that
        // completes a tap inside hides it.
        notif.onTouch(touch(MotionEvent.ACTION_UP, 5f, 5f));
        notif.onTouch(touch(MotionEvent.ACTION_DOWN, 240f, 400f));
        assertNotNull(notif.mBitmap);
        notif.onTouch(touch(MotionEvent.ACTION_UP, 240f, 400f));
        assertNull(notif.mBitmap);
    }

    @Test
    public void slideshowShowsTheNextPictureOnceItsTimeHasPassed() {
        GLSlideshow slideshow = start(new GLSlideshow(0, pool, ctx));
        frame(slideshow, 0.1f);
        // The colour of the first picture is still there after 4.1 s and is replaced by the next
        // picture's colour by 5.1 s.
        assertEquals(0xffdc2626, slideshow.mBitmap.getPixel(0, 0));
        frame(slideshow, 4f);
        assertEquals(0xffdc2626, slideshow.mBitmap.getPixel(0, 0));
        frame(slideshow, 1f);
        assertEquals(0xff16a34a, slideshow.mBitmap.getPixel(0, 0));
    }
}
