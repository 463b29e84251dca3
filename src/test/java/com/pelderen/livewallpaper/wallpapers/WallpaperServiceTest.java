/*
 * Robolectric checks of WallpaperService.MyEngine: rendering, touch, visibility, preference
 * listening and teardown. ShadowWallpaperEngine supplies isPreview from a static flag that setUp
 * resets. startEngine builds each engine as the host does and records it, so tearDown can destroy
 * those still holding a renderer. A PhaseRecorder put into the engine's mDashboard slot logs which
 * overlay callbacks arrive and in what order. analyticsLogs reads back the messages logged under
 * the "Analytics" tag.
 */
package com.pelderen.livewallpaper.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;
import com.pelderen.wallpapers.TMERenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperServiceTest {

    private WallpaperService service;
    private SharedPreferences prefs;
    private final List<WallpaperService.MyEngine> engines = new ArrayList<>();

    @Before
    public void setUp() {
        // The flag is static and would otherwise carry over from the preview check into later
        // ones.
        ShadowWallpaperEngine.preview = false;
        service = Robolectric.buildService(WallpaperService.class).create().get();
        prefs = Utils.getSharedPrefs(service);
    }

    @After
    public void tearDown() {
        for (WallpaperService.MyEngine engine : engines) {
            // Only engines whose renderer is still set are destroyed here.
            if (engine.getRenderer() != null) {
                engine.onDestroy();
            }
        }
    }

    /** Creates an engine as the host does. */
    private WallpaperService.MyEngine startEngine() {
        WallpaperService.MyEngine engine = (WallpaperService.MyEngine) service.onCreateEngine();
        // The engine is handed its own surface holder, as the host does when it attaches one.
        engine.onCreate(engine.getSurfaceHolder());
        engines.add(engine);
        return engine;
    }

    private List<String> analyticsLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void engineRendersThroughNativeAndOverlays() {
        // A size of "3" is expected to reach Native.shapeSize once the engine starts.
        prefs.edit().putString("size", "3").commit();
        WallpaperService.MyEngine engine = startEngine();
        TMERenderer renderer = engine.getRenderer();
        assertEquals(renderer.getEngineId(), Utils.getEngineIdByReferrer(engine));
        assertNotNull(engine.mNotifReEngage);
        assertNotNull(engine.mNotifFirstTimeCustomize);
        assertNotNull(engine.mSlideShow);
        // The recorder gets the same calls as the real overlays, so the phase string shows the
        // order the renderer uses.
        PhaseRecorder recorder = new PhaseRecorder(engine);
        engine.mDashboard = recorder;

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        // Idling a second of looper time between the two frames gives the second frame a non-zero
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        renderer.onDrawFrame(null);

        Native.Engine nativeEngine = Native.engines.get(renderer.getEngineId());
        assertEquals(480, nativeEngine.width);
        assertEquals(3, Native.shapeSize);
        // Surface creation and change come once. Each frame then runs update, after-background,
        // before-water, after-water and after-draw, in that order.
        assertEquals("created changed(480x800) update afterBkg beforeWater afterWater afterDraw"
                + " update afterBkg beforeWater afterWater afterDraw", recorder.phases.toString().trim());
        assertTrue(engine.mGlobalVarPool.get("time") > 0f);
        // Starting a home-screen engine logs one apply message with the current settings, which
        // are all defaults here.
        assertEquals(List.of("APPLY_WALLPAPER BACKGROUND=0 CLOCK_HANDS=0 PARTICLES_ENABLED=true RAIN_ENABLED=true"
                + " WATER_ENABLED=true HPOTTER_ENABLED=false HUE=0"), analyticsLogs());
    }

    @Test
    public void previewEngineHasNoReEngageNotificationNorAnalytics() {
        // A preview engine gets no re-engage notification and logs no analytics, but still gets
        // the first-time notification.
        ShadowWallpaperEngine.preview = true;
        WallpaperService.MyEngine engine = startEngine();
        assertNull(engine.mNotifReEngage);
        assertNotNull(engine.mNotifFirstTimeCustomize);
        assertEquals(List.of(), analyticsLogs());
    }

    @Test
    public void touchAndVisibilityReachTheEnginesNativeEngine() {
        WallpaperService.MyEngine engine = startEngine();
        // The surface is created first, so the native engine and the recorder exist before the
        // touch arrives.
        engine.getRenderer().onSurfaceCreated(null, null);
        PhaseRecorder recorder = new PhaseRecorder(engine);
        engine.mDashboard = recorder;

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        engine.onVisibilityChanged(true);

        Native.Engine nativeEngine = Native.engines.get(engine.id);
        assertEquals(MotionEvent.ACTION_DOWN, nativeEngine.touchAction);
        assertEquals(20f, nativeEngine.touchY, 0f);
        assertTrue(nativeEngine.visible);
        // Touch is passed on to the overlays, but a visibility change is not, so the recorder logs
        // only "touch".
        assertEquals("touch", recorder.phases.toString().trim());
        engine.onVisibilityChanged(false);
        assertFalse(nativeEngine.visible);
    }

    @Test
    public void preferenceChangesDriveNotificationAndDebouncedAnalytics() {
        WallpaperService.MyEngine engine = startEngine();
        // The engine watches "max_step": 1 removes the first-time notification and 0 brings it
        // back.
        prefs.edit().putInt("max_step", 1).commit();
        assertNull(engine.mNotifFirstTimeCustomize);
        prefs.edit().putInt("max_step", 0).commit();
        assertNotNull(engine.mNotifFirstTimeCustomize);

        // The logs are cleared and five minutes idled to show the "max_step" changes produced no
        // analytics.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(List.of(), analyticsLogs());

        GLNotifFirstTimeCustomize notif = engine.mNotifFirstTimeCustomize;
        prefs.edit().putString("hue", "2").commit();
        // A hue change leaves the notification object in place.
        assertSame(notif, engine.mNotifFirstTimeCustomize);
        // Analytics is debounced. Four minutes after the hue change nothing is logged, and at five
        // minutes one message ending in HUE=2 appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(List.of(), analyticsLogs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, analyticsLogs().size());
        assertTrue(analyticsLogs().get(0).endsWith(" HUE=2"));
    }

    @Test
    public void engineDestroyFreesItsSlotAndStopsListening() {
        WallpaperService.MyEngine engine = startEngine();
        engine.getRenderer().onSurfaceCreated(null, null);
        // The id is saved now because the engine's slot is freed by onDestroy.
        int id = engine.id;
        assertTrue(glThreadRunning());

        engine.onDestroy();
        // Had the engine still been listening, this change would have removed the notification. It
        // staying non-null shows the listener was unregistered.
        prefs.edit().putInt("max_step", 1).commit();

        assertEquals(-1, Utils.getEngineIdByReferrer(engine));
        assertFalse(Native.engines.containsKey(id));
        assertNotNull(engine.mNotifFirstTimeCustomize);
        assertFalse(glThreadRunning());
    }

    private static boolean glThreadRunning() {
        // The render thread is found by the "GLThread" name prefix that GLSurfaceView gives its
        // threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("GLThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** An overlay in the engine's free dashboard slot that records the calls it gets. */
    private class PhaseRecorder extends com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem {
        final StringBuilder phases = new StringBuilder();

        PhaseRecorder(WallpaperService.MyEngine engine) {
            // The recorder shares the engine's id and global variable pool, with the service as
            // its context, like the engine's own overlays.
            super(engine.id, engine.mGlobalVarPool, service);
        }

        @Override
        public void onSurfaceCreated(GL10 gl) {
            phases.append(" created");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            phases.append(" changed(").append(width).append('x').append(height).append(')');
        }

        @Override
        public void update(GL10 gl, float fInterval) {
            phases.append(" update");
        }

        @Override
        public void onAfterBkgDraw(GL10 gl) {
            phases.append(" afterBkg");
        }

        @Override
        public void onBeforeWaterDraw(GL10 gl) {
            phases.append(" beforeWater");
        }

        @Override
        public void onAfterWaterDraw(GL10 gl) {
            phases.append(" afterWater");
        }

        @Override
        public void onAfterDraw(GL10 gl) {
            phases.append(" afterDraw");
        }

        @Override
        public void onTouch(MotionEvent event) {
            phases.append(" touch");
        }
    }
}
