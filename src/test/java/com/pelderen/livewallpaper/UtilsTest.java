/*
 * Robolectric checks for the Utils helpers: each settings, background, particle and clock-hand
 * call should land in the matching static field of Native, and what is saved should load back.
 * setUp takes the application context and runs ConfigUtils.initializeOnce before it reads the
 * shared preferences the tests edit. The small builders make drawables, vectors and particles.
 * widths turns texture arrays into comparable numbers. Tests that register renderers destroy them
 * by referrer before they return, so the registry's slots are freed.
 */
package com.pelderen.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.ClockHands;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpaper.wallpapers.WallpaperService;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.wallpapers.TMERenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ConfigUtils.initializeOnce(ctx);
        prefs = Utils.getSharedPrefs(ctx);
    }

    /** A bitmap drawable of the given width, 2 pixels high, whose first pixel is red. */
    private BitmapDrawable drawable(int width) {
        // ARGB_8888 keeps full alpha, so the pixel read back from a texture can equal Color.RED
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    private static Vec2 vec(float x, float y) {
        Vec2 v = new Vec2();
        v.x = x;
        v.y = y;
        return v;
    }

    /**
     * Image names are the particle name plus an index, e.g. particle("rain", 2) gives rain0 and
     * rain1.
     */
    private static Particle particle(String name, int images) {
        Particle p = new Particle();
        p.name = name;
        p.imageList = new ArrayList<>();
        for (int i = 0; i < images; ++i) {
            p.imageList.add(name + i);
        }
        return p;
    }

    /**
     * Each null slot becomes -1, so arrays with gaps can be compared, e.g. {null, null, width-3
     * texture} gives {-1, -1, 3}.
     */
    private static int[] widths(Texture[] textures) {
        int[] result = new int[textures.length];
        for (int i = 0; i < textures.length; ++i) {
            result[i] = textures[i] == null ? -1 : textures[i].width;
        }
        return result;
    }

    @Test
    public void settingsReachNativeAndStoredValuesOutsideTheirArrayAreNormalised() {
        // "7" is not an allowed count, so sendNrToNative is expected to send 10 instead, return
        // the label "Few" and write "10" back to the preferences.
        prefs.edit().putString("fps", "60").putString("nr", "7").putBoolean("water", false).commit();
        assertEquals("60 FPS", Utils.sendFPSToNative(prefs, ctx));
        assertEquals(60, Native.fps);
        assertEquals("Few", Utils.sendNrToNative(prefs, ctx));
        assertEquals(10, Native.shapeNr);
        assertEquals("10", prefs.getString("nr", null));
        assertEquals("false", Utils.sendToggleWaterToNative(prefs, ctx));
        assertFalse(Native.waterEnabled);

        // The hue goes to Native and is also stored, since getHuePreset reads 3 back from the same
        // preferences.
        Utils.sendHueToNative(3, prefs, ctx);
        assertEquals(3, Native.hue);
        assertEquals(3, Utils.getHuePreset(prefs, ctx));

        // Two real engines each get a renderer registered under the engine object and a native
        // engine under that renderer's id, so the hpotter setting can be checked on more than one
        // engine.
        WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
        Object[] engines = { service.onCreateEngine(), service.onCreateEngine() };
        for (Object engine : engines) {
            TMERenderer renderer = Utils.createRenderer(ctx, engine);
            Utils.createNative(ctx, renderer, renderer.getEngineId());
        }
        prefs.edit().putBoolean("hpotter", true).commit();
        // One call is expected to reach every live native engine, which the loop below checks
        // engine by engine.
        assertEquals("true", Utils.sendHPotterToNative(prefs, ctx));
        for (Object engine : engines) {
            assertTrue(Native.engines.get(Utils.getEngineIdByReferrer(engine)).hpotter);
            Utils.destroyRendererByReferrer(engine);
        }
    }

    @Test
    public void rendererRegistryHandsOutReusesAndFreesSlots() {
        Object first = new Object();
        Object second = new Object();
        TMERenderer firstRenderer = Utils.createRenderer(ctx, first);
        TMERenderer secondRenderer = Utils.createRenderer(ctx, second);
        int firstId = Utils.getEngineIdByReferrer(first);
        assertEquals(firstRenderer.getEngineId(), firstId);
        assertNotEquals(firstId, Utils.getEngineIdByReferrer(second));
        // Giving a renderer an id that belongs to another referrer is expected to throw.
        assertThrows(RuntimeException.class, () -> Utils.createNative(ctx, secondRenderer, firstId));

        Utils.destroyRendererByReferrer(first);
        assertEquals(-1, Utils.getEngineIdByReferrer(first));
        Object third = new Object();
        // A freed slot is handed out again, so the new referrer gets the id the first one gave up.
        assertEquals(firstId, Utils.createRenderer(ctx, third).getEngineId());
        Utils.destroyRenderer(secondRenderer);
        assertEquals(-1, Utils.getEngineIdByReferrer(second));

        List<Object> referrers = new ArrayList<>(Arrays.asList(third));
        // The loop stops at the first null from createRenderer or once the list grows past 15.
        // Ending at exactly 15 means calls 1 to 14 returned renderers and call 15 returned null,
        // so the registry reaches its limit here.
        while (referrers.size() <= 15 && Utils.createRenderer(ctx, referrers.get(referrers.size() - 1)) != null) {
            referrers.add(new Object());
        }
        assertEquals(15, referrers.size());
        // Every referrer from the loop is destroyed, including the last one, whose create returned
        // null, so later code sees free slots.
        for (Object referrer : referrers) {
            Utils.destroyRendererByReferrer(referrer);
        }
    }

    @Test
    public void backgroundChangesSavesAndLoadsAsTextureOrBuiltInId() {
        // The same Texture object goes to Native, and its first pixel shows the bitmap's pixels
        // were copied in order.
        Texture texture = Utils.changeBackground(ctx, drawable(3));
        assertSame(texture, Native.background);
        assertEquals(Color.RED, texture.pixels[0]);

        Background background = new Background();
        background.name = "forest";
        // Saving a Background with its texture makes its name the selection and keeps the object
        // as the current one.
        Utils.saveBackground(ctx, background, texture);
        assertEquals("forest", Utils.getSelectedBackground(ctx));
        assertSame(background, Utils.getCurrentBackgroundObject());
        Pair<Texture, Object> loaded = Utils.loadBackground(ctx);
        assertEquals(3, loaded.first.width);
        assertEquals("forest", ((Background) loaded.second).name);

        // A built-in id is stored as the string "2", loads back as the Integer 2 in the pair's
        // second slot, and clears the current Background object.
        Utils.saveBackground(ctx, 2, null);
        assertEquals("2", Utils.getSelectedBackground(ctx));
        assertEquals(2, Utils.loadBackground(ctx).second);
        assertNull(Utils.getCurrentBackgroundObject());
    }

    @Test
    public void particlesChangeSaveAndLoadPerSystem() {
        Texture[] manual = Utils.changeManualParticleImages(new BitmapDrawable[] { drawable(1), drawable(2) });
        Texture[] auto = Utils.changeAutoParticleImages(new BitmapDrawable[] { drawable(3) });
        assertArrayEquals(new int[] { 1, 2 }, widths(Native.manualParticles));
        assertArrayEquals(new int[] { 3 }, widths(Native.autoParticles));
        // The array returned is not the one Native got: it has two empty slots before the texture,
        // while Native.autoParticles holds only the texture.
        assertArrayEquals(new int[] { -1, -1, 3 }, widths(auto));

        Utils.saveManualParticle(ctx, particle("rain", 2), manual);
        Utils.saveAutoParticle(ctx, particle("snow", 1), auto);
        // Loading gives back only the textures, without the empty slots, e.g. {-1, -1, 3} is saved
        // and {3} is loaded for the auto system.
        assertArrayEquals(new int[] { 1, 2 }, widths(Utils.loadManualParticle(ctx).first));
        Pair<Texture[], Particle> loadedAuto = Utils.loadAutoParticle(ctx);
        assertArrayEquals(new int[] { 3 }, widths(loadedAuto.first));
        assertEquals("snow", loadedAuto.second.name);

        // Saving null for both particle and textures removes the manual save, so the next load
        // returns null.
        Utils.saveManualParticle(ctx, null, null);
        assertNull(Utils.loadManualParticle(ctx));
    }

    @Test
    public void unifiedParticlesGoToBothSystemsAndBuiltInsAreRestoredPerSystem() {
        // One unified image set is sent to both the manual and the auto particle system.
        Texture[] unified = Utils.changeUnifiedParticleImages(new BitmapDrawable[] { drawable(4) });
        assertArrayEquals(new int[] { 4 }, widths(Native.manualParticles));
        assertArrayEquals(new int[] { 4 }, widths(Native.autoParticles));
        Utils.saveUnifiedParticles(ctx, particle("leaves", 1), unified);
        assertArrayEquals(new int[] { 4 }, widths(Utils.loadUnifiedParticle(ctx).first));

        // Restoring puts back the built-in systems, each with its own name, and ConfigUtils then
        // counts one manual particle system.
        Utils.restoreManualParticleImages(ctx);
        Utils.restoreAutoParticleImages(ctx);
        assertEquals("StarsParticleSystem", Native.manualParticles[0].psNames[0]);
        assertEquals("AutoStarsParticleSystem", Native.autoParticles[0].psNames[0]);
        assertEquals(1, ConfigUtils.getManualParticleCount());
    }

    @Test
    public void clockHandsChangeSaveLoadAndFallBackToTheDefaults() {
        ClockHands hands = new ClockHands();
        hands.hour = vec(1, 2);
        hands.minute = vec(3, 4);
        hands.second = vec(5, 6);
        // Each hand's pivot comes from its Vec2, so the minute hand, at index 1, gets (3, 4).
        Texture[] textures = Utils.changeClockHands(drawable(1), drawable(2), drawable(3), hands);
        assertArrayEquals(new int[] { 1, 2, 3 }, widths(Native.clockHands));
        assertArrayEquals(new float[] { 3, 4 }, Native.clockPivots[1], 0f);

        Utils.saveClockHands(ctx, "gold", hands.hour, textures[0], hands.minute, textures[1], hands.second, textures[2]);
        assertEquals("gold", Utils.getSelectedClockHands(ctx));
        // The list is in hour, minute, second order, so index 2 holds the second hand: width 3,
        // pivot y 6.
        List<Pair<Texture, Vec2>> loaded = Utils.loadClockHands(ctx);
        assertEquals(3, loaded.get(2).first.width);
        assertEquals(6f, loaded.get(2).second.y, 0f);

        // With any hand missing, the change returns null and all three hands in Native are
        // cleared, which shows the default hands.
        assertNull(Utils.changeClockHands(drawable(1), null, drawable(3), hands));
        assertArrayEquals(new int[] { -1, -1, -1 }, widths(Native.clockHands));
        // The default selection is stored as "0", and loading it gives null rather than textures.
        Utils.saveDefaultClockHands(ctx);
        assertEquals("0", Utils.getSelectedClockHands(ctx));
        assertNull(Utils.loadClockHands(ctx));
    }

    @Test
    public void preferenceSnapshotsAndReaders() {
        Utils.WallpaperPreferences before = Utils.getCurrentWallpaperPreferences(prefs, ctx);
        // Two snapshots of unchanged preferences compare equal, so equality is by value.
        assertEquals(before, Utils.getCurrentWallpaperPreferences(prefs, ctx));
        assertTrue(Utils.isTouchEnabled(prefs, ctx));
        assertTrue(Utils.isBatteryChargingEnable(prefs, ctx));

        // Turning "touch" off is expected to show up as particlesEnabled false, and the "clock"
        // value as clockHandsName.
        prefs.edit().putBoolean("touch", false).putString("clock", "gold").commit();
        Utils.WallpaperPreferences after = Utils.getCurrentWallpaperPreferences(prefs, ctx);
        assertNotEquals(before, after);
        assertFalse(after.particlesEnabled);
        assertEquals("gold", after.clockHandsName);
    }

    @Test
    public void shadersDeviceSizeBitmapsAndConnectivity() {
        String path = Utils.getShadersPath(ctx);
        // A path with exactly one trailing slash lets file names be added directly, as with the
        // shader file checked next.
        assertTrue(path.endsWith("/") && !path.endsWith("//"));
        assertTrue(new File(path, "shader_water.fp").isFile());

        Point size = Utils.getDeviceSize(ctx);
        assertEquals(Math.max(size.x, size.y), Utils.getDeviceMaxSize(ctx));

        BitmapDrawable d = drawable(5);
        // Without a copy, the drawable's own bitmap is returned. With a copy, a new bitmap of the
        // same width is returned.
        assertSame(d.getBitmap(), Utils.drawableToBitmap(d, false));
        Bitmap copy = Utils.drawableToBitmap(d, true);
        assertNotSame(d.getBitmap(), copy);
        assertEquals(5, copy.getWidth());
        // A ColorDrawable has no intrinsic size, so the bitmap is expected to fall back to a width
        // of 1.
        assertEquals(1, Utils.drawableToBitmap(new ColorDrawable(Color.BLUE), false).getWidth());

        assertFalse(Utils.isOffline(ctx));
        // Robolectric starts with connected networks, and isOffline turns true only after every
        // network is set to disconnected.
        for (NetworkInfo network : ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertTrue(Utils.isOffline(ctx));
    }
}
