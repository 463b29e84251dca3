/*
 * Checks that creating the service pushes saved and built-in state into Native once and sends the
 * current time until the service is destroyed. The saves happen before the first create, so that
 * create has something to restore. A second service is then created and destroyed, and the first
 * service is checked to still react to time broadcasts. broadcast idles the main looper so
 * receivers run before the checks. assertNativeTimeIsNow compares seconds of the day with a
 * tolerance of 2 s.
 */
package com.pelderen.livewallpaper.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.Vec2;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Calendar;

/**
 * The service's start in a fresh process (surefire gives each test class its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceStartTest {

    private static Texture texture(int width) {
        Texture texture = new Texture();
        texture.width = width;
        texture.height = 1;
        texture.pixels = new int[width];
        return texture;
    }

    private static Vec2 vec(float x, float y) {
        Vec2 v = new Vec2();
        v.x = x;
        v.y = y;
        return v;
    }

    private static void assertNativeTimeIsNow() {
        Calendar now = Calendar.getInstance();
        // The floorMod handles midnight, e.g. now 00:00:01 is 1 and a sent time of 23:59:59 is
        // 86399. Then 1 - 86399 floorMod 86400 gives 2, which passes.
        int nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        int sent = Native.hour * 3600 + Native.minute * 60 + Native.second;
        assertTrue("sent " + sent + ", now " + nowSeconds, Math.floorMod(nowSeconds - sent, 86400) <= 2);
    }

    private static void broadcast(Context ctx, String action) {
        ctx.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, so it is idled before anything is read back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRestoresSavedStateOnceAndFeedsTheTimeUntilDestroyed() {
        Context ctx = RuntimeEnvironment.getApplication();
        Background background = new Background();
        background.name = "sunset";
        Texture saved = texture(5);
        Utils.saveBackground(ctx, background, saved);
        Utils.saveClockHands(ctx, "gold", vec(1, 2), texture(1), vec(3, 4), texture(2), vec(5, 6), texture(3));

        ServiceController<WallpaperService> controller = Robolectric.buildService(WallpaperService.class).create();

        assertTrue(new File(Native.shadersPath, "ppflip.fp").isFile());
        assertEquals(5, Native.background.width);
        assertEquals("StarsParticleSystem", Native.manualParticles[0].psNames[0]);
        assertEquals("AutoStarsParticleSystem", Native.autoParticles[0].psNames[0]);
        assertEquals(3, Native.clockHands[2].width);
        assertArrayEquals(new float[] { 5, 6 }, Native.clockPivots[2], 0f);
        assertNativeTimeIsNow();

        // If the second service reloaded the saved state, backgroundId would become 4. It staying
        // at -1 shows the restore happens only once.
        Utils.saveBackground(ctx, 4, null);
        Robolectric.buildService(WallpaperService.class).create().destroy();
        assertEquals(-1, Native.backgroundId);

        // Resetting to -1 makes the next check prove that the tick itself sent the time, even
        // after the second service was destroyed.
        Native.setCurrentTime(-1, -1, -1);
        broadcast(ctx, Intent.ACTION_TIME_TICK);
        assertNativeTimeIsNow();

        // Once the first service is destroyed, a time zone change no longer reaches Native, so the
        // hour stays -1.
        controller.destroy();
        Native.setCurrentTime(-1, -1, -1);
        broadcast(ctx, Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(-1, Native.hour);
    }
}
