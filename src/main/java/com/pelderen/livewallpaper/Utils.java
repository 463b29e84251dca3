package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.pelderen.fancylivewallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.ClockHands;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static Background mSavedBackgroundObject = null;
    private static Particle mSavedAutoParticleObject = null;
    private static Particle mSavedManualParticleObject = null;
    private static final String FILE_WALLPAPER = "wallpaper.data";
    private static final String FILE_PARTICLES_AUTO = "particles.data";
    private static final String FILE_PARTICLES_MANUAL = "sparks.data";
    private static final String DIR_CLOCK_HANDS = "clockHands";
    private static final String FILE_HAND_HOUR = "hours.dat";
    private static final String FILE_HAND_MINUTE = "minutes.dat";
    private static final String FILE_HAND_SECOND = "seconds.dat";

    /**
     * Slot index is the engine id, which is also the key in this sparse array. Referrers are held
     * weakly so that a collected wallpaper engine or view frees its slot for reuse. All access
     * should hold the lock on this array.
     */
    private static final SparseArray<AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>>> sRendererList = new SparseArray<>();
    private static int MAX_NR_ENGINES = 15;


    public static Background getCurrentBackgroundObject() {
        return mSavedBackgroundObject;
    }

    public static Particle getCurrentAutoParticleObject() {
        return mSavedAutoParticleObject;
    }

    public static Particle getCurrentManualParticleObject() {
        return mSavedManualParticleObject;
    }

    public static String getShadersPath(Context ctx) {
        String path = ctx.getCacheDir().getAbsolutePath() + "/";
        // Makes sure the path ends with exactly one slash even if the cache path already ends with
        // one.
        if (path.substring(path.length() -2).equals("//")) {
            path = path.substring(0, path.length() -1);
        }
        String[] shaders = new String[] {
                "shader.vp", "shader.fp",
                "shader_blur.vp", "shader_blur.fp",
                "shader_color.vp", "shader_color.fp",
                "shader_texture.vp", "shader_texture.fp",
                "shader_texture_color.vp", "shader_texture_color.fp",
                "shader_texture_life.vp", "shader_texture_life.fp",
                "shader_texture_color_life.fp",
                "shader_water.vp", "shader_water.fp",
                "hpotter_convolution.vp", "hpotter_convolution.fp",
                "drawpathdebug.vp", "drawpathdebug.fp",
                "drawpathtrace.vp", "drawpathtrace.fp",
                "prelit.vp", "prelit.fp",
                "ppcopyflip.vp", "ppcopy.fp", "ppflip.fp" };
        // Copies each shader asset into the cache directory under the same name; the native side
        // reads them from the returned path.
        for (String shader : shaders) {
            ResourceUtils.copyAsset(ctx, shader, new File(path, shader).getPath());
        }
        return path;
    }

    public static void sendSettingsToNative(Context ctx) {
        SharedPreferences prefs = getSharedPrefs(ctx);
        sendToggleScrollToNative(prefs, ctx);
        sendToggleWaterToNative(prefs, ctx);
        sendFPSToNative(prefs, ctx);
        sendHueToNative(prefs, ctx);
        sendNrToNative(prefs, ctx);
        sendSizeToNative(prefs, ctx);
        sendSpeedToNative(prefs, ctx);
        sendTouchToggleToNative(prefs, ctx);
        sendToggleAutodropToNative(prefs, ctx);
        sendAutodropNrToNative(prefs, ctx);
        sendToggleAutocolorToNative(prefs, ctx);
        sendAutocolorSpeedToNative(prefs, ctx);
        sendHPotterToNative(prefs, ctx);
    }

    /**
     * Returns the {@link SharedPreferences} instance related with the wallpaper.
     * @param ctx
     * @return
     */
    public static SharedPreferences getSharedPrefs(Context ctx) {
        return ctx.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
    }

    /**
     * Sends the shape size preference to native and returns its entry.
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendSizeToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_size, R.string.size_default, R.array.list_size_values, R.array.list_size_entries);
        Native.setShapeSize((int) settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Sends the number of shapes preference to native and returns its entry.
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendNrToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_nr, R.string.nr_default, R.array.list_nr_values, R.array.list_nr_entries);
        Native.setShapeNr((int) settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Sends the shape speed preference to native and returns its entry.
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendSpeedToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_speed, R.string.speed_default, R.array.list_speed_values, R.array.list_speed_entries);
        Native.setShapeSpeed((int) settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Sends the FPS preference to native and returns its entry.
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendFPSToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_fps, R.string.fps_default, R.array.list_fps_values, R.array.list_fps_entries);
        Native.setFPS((int) settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Gets the hue preset from preferences
     * @param prefs
     * @param ctx
     * @return the hue preset
     */
    public static int getHuePreset(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_hue, R.string.hue_default, R.array.list_hue_values, R.array.list_hue_entries);
        return (int) settingsObject.value;
    }

    /**
     * Sends the hue to native
     * @param prefs
     * @param ctx
     */
    public static void sendHueToNative(SharedPreferences prefs, Context ctx) {
        Native.sendHue(getHuePreset(prefs, ctx));
    }

    /**
     * Sends the hue to native and saves it in the preferences
     * @param hue
     * @param prefs
     * @param ctx
     */
    public static void sendHueToNative(int hue, SharedPreferences prefs, Context ctx) {
        prefs.edit().putString(ctx.getResources().getString(R.string.key_hue), String.valueOf(hue)).apply();
        Native.sendHue(hue);
    }

    /**
     * Returns {@code true} if we should enable touch events, {@code false} otherwise
     * @param prefs
     * @param ctx
     * @return {@code true} if we should enable touch events, {@code false} otherwise
     */
    public static boolean isTouchEnabled(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getResources().getString(R.string.key_touch), true);
        return enabled;
    }

    /**
     * Enables or disables touch events
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendTouchToggleToNative(SharedPreferences prefs, Context ctx) {
        boolean enabled = isTouchEnabled(prefs, ctx);
        Native.toggleTouch(enabled);
        return String.valueOf(enabled);
    }

    /**
     * Enables or disables scroll effect
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendToggleScrollToNative(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_scrollable), true);
        Native.toggleScroll(enabled);
        return String.valueOf(enabled);
    }

    /**
     * Returns {@code true} if we should enable water effect, {@code false} otherwise
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static boolean isWaterEnabled(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_water), true);
        return enabled;
    }

    /**
     * Enables or disables water effect
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendToggleWaterToNative(SharedPreferences prefs, Context ctx) {
        boolean enabled = isWaterEnabled(prefs, ctx);
        Native.sendWaterToggle(enabled);
        return String.valueOf(enabled);
    }

    /**
     * Returns {@code true} if we should enable the automatic rain effect, {@code false} otherwise
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static boolean isAutodropEnabled(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_autodrop), true);
        return enabled;
    }

    /**
     * Enables or disables automatic rain effect
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendToggleAutodropToNative(SharedPreferences prefs, Context ctx) {
        boolean enabled = isAutodropEnabled(prefs, ctx);
        Native.sendAutodropToggle(enabled);
        return String.valueOf(enabled);
    }

    /**
     * Sets the number of drops for the automatic rain
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendAutodropNrToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_water_nr, R.string.water_nr_default, R.array.list_water_nr_values, R.array.list_water_nr_entries);
        Native.sendAutodropNr((int)settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Enables or disables the automatic color changing
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendToggleAutocolorToNative(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_autocolor), true);
        Native.toggleColorChange(enabled);
        return String.valueOf(enabled);
    }

    /**
     * Sets the speed of automatic color changing
     * @param prefs
     * @param ctx
     * @return the entry string in the settings
     */
    public static String sendAutocolorSpeedToNative(SharedPreferences prefs, Context ctx) {
        SettingsObject settingsObject = getSettingsObjectFor(prefs, ctx, Integer.class, R.string.key_speed_acc, R.string.speed_acc_default, R.array.list_speed_acc_values, R.array.list_speed_acc_entries);
        Native.setColorChangeSpeed((int) settingsObject.value);
        return settingsObject.entry;
    }

    /**
     * Returns "true" if the hpotter filter option is enabled, otherwise "false"
     * @param prefs
     * @param ctx
     * @return "true" if the hpotter filter option is enabled, otherwise "false"
     */
    public static boolean isHPotterEnabled(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_hpotter), false);
        return enabled;
    }

    public static boolean isBatteryChargingEnable(SharedPreferences prefs, Context ctx) {
        boolean enabled = prefs.getBoolean(ctx.getString(R.string.key_battery_charging), true);
        return enabled;
    }

    /**
     * Enables or disables the hpotter filter on all engines
     * @param prefs
     * @param ctx
     * @return "true" if enabled, otherwise "false"
     */
    public static String sendHPotterToNative(SharedPreferences prefs, Context ctx) {
        final boolean enabled = isHPotterEnabled(prefs, ctx);
        Utils.callOnAllEngines(new Utils.RunnableWithEngineId() {
            @Override
            public void runOnEngine(int engineId) {
                Native.enableHPotter(engineId, enabled);
            }
        });
        return String.valueOf(enabled);
    }

    /**
     * Returns the maximum resolution of the device between width and height.
     * @param ctx
     * @return
     */
    public static int getDeviceMaxSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth(); // deprecated
        int height = display.getHeight(); // deprecated
        return Math.max(width, height);
    }

    /**
     * Returns a point with the size of the screen.
     * @param ctx
     * @return
     */
    public static Point getDeviceSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Gets the preference for the given key. If the preference is not valid,
     * then gets the default value for that preference.
     * @param prefs
     * @param ctx
     * @param keyId
     * @param defaultId
     * @return the valid value for the given preference with its array entry
     */
    private static SettingsObject getSettingsObjectFor(SharedPreferences prefs, Context ctx, Class type, int keyId, int defaultId, int valuesArray, int entriesArray) {
        SettingsObject settingsObject = new SettingsObject();
        String key = ctx.getResources().getString(keyId);
        String stringValue = prefs.getString(key, ctx.getResources().getString(defaultId));
        StringHolder validValue = new StringHolder();
        String entry = ResourceUtils.getEntryForValue(stringValue, valuesArray, entriesArray, validValue);
        // Writes back the normalised value when the stored one differs, so an invalid or stale
        // stored value is replaced in the preferences. This uses commit, which blocks until the
        // write finishes.
        if (!stringValue.equals(validValue.get())) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, validValue.get());
            editor.commit();
        }

        settingsObject.type = type;
        settingsObject.entry = entry;
        // Only Integer and String are handled; for any other type value stays unset. A value that
        // does not parse as an integer becomes 0.
        if (settingsObject.type == Integer.class) {
            try {
                settingsObject.value = Integer.parseInt(validValue.get());
            } catch(Exception ex) {
                settingsObject.value = 0;
            }
        } else if (settingsObject.type == String.class) {
            settingsObject.value = validValue.get();
        }
        return settingsObject;
    }


    /**
     * Creates a renderer for the given referrer, reusing the renderer of a slot whose referrer is gone.
     * @param ctx
     * @param referrer
     * @return the renderer, or {@code null} if all engine slots are in use
     */
    public static TMERenderer createRenderer(Context ctx, Object referrer) {
        assert referrer != null;
        TMERenderer newRenderer = null;
        synchronized (sRendererList) {
            int newIndex = -1;
            // The scan stops at the first empty slot. A slot whose referrer has been collected but
            // which lies past that empty slot is not reused here; a new renderer is created in the
            // empty slot instead.
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair = sRendererList.get(i);
                if (pair == null) {
                    newIndex = i;
                    break;
                }
                Object slotReferrer = pair.getValue().get();
                if (slotReferrer == null) {
                    // Reuses the renderer of a collected referrer and gives it to the new
                    // referrer, so the engine id stays the same.
                    pair.setValue(new WeakReference<Object>(referrer));
                    return pair.getKey();
                }
            }
            // When all MAX_NR_ENGINES slots hold live referrers, null is returned.
            if (newIndex != -1) {
                newRenderer = new TMERenderer(ctx, newIndex);
                sRendererList.put(newIndex, new AbstractMap.SimpleEntry<>(newRenderer, new WeakReference<Object>(referrer)));
            }
        }
        return newRenderer;
    }

    /**
     * Tells native to create an engine and sets up everything to start running.
     * @param ctx
     * @param renderer
     * @param engineIndex
     */
    public static void createNative(Context ctx, TMERenderer renderer, int engineIndex) {
        Log.d("UiUtils", "createNative " + Thread.currentThread());
        ConfigUtils.initializeOnce(ctx);
        AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair;
        synchronized (sRendererList) {
            pair = sRendererList.get(engineIndex);
        }
        // createRenderer must have filled this slot with this same renderer first.
        if (pair == null || pair.getKey() != renderer) {
            throw new RuntimeException("first create renderer than create native");
        }
        Native.createEngine(engineIndex);
        sendSettingsToNative(ctx);
    }

    /**
     * Removes the entry that holds the given renderer and every entry whose referrer is gone.
     * @param renderer
     */
    public static void destroyRenderer(TMERenderer renderer) {

        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair = sRendererList.get(i);
                if (pair == null) {
                    continue;
                }

                if (pair.getKey() == renderer || pair.getValue().get() == null) {
                    sRendererList.remove(i);
                }
            }
        }
    }

    /**
     * Removes the entry that belongs to the given referrer and every entry whose referrer is gone.
     * @param referrer
     */
    public static void destroyRendererByReferrer(Object referrer) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair = sRendererList.get(i);
                if (pair == null) {
                    continue;
                }

                Object slotReferrer = pair.getValue().get();
                // Same rule as destroyRenderer.
                if (slotReferrer == null || slotReferrer == referrer) {
                    sRendererList.remove(i);
                }
            }
        }
    }

    /**
     * Returns the engine id of the given referrer. Entries whose referrer is gone are removed on the way.
     * @param referrer
     * @return the engine id, or -1 if this referrer has no renderer
     */
    public static int getEngineIdByReferrer(Object referrer) {

        int result = -1;
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair = sRendererList.get(i);
                if (pair == null) {
                    continue;
                }
                Object slotReferrer = pair.getValue().get();
                if (slotReferrer == null) {
                    // The loop keeps going after removing a stale entry, so more than one stale
                    // entry can be cleared in a single call.
                    sRendererList.remove(i);
                } else if (slotReferrer == referrer) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Executes the given callback for every engine; for surface views it is queued on their GL thread.
     * @param cb
     */
    public static void callOnAllEngines(final Utils.RunnableWithEngineId cb) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> pair = sRendererList.get(i);
                if (pair == null) {
                    continue;
                }

                final Object slotReferrer = pair.getValue().get();

                final int engineId = i;
                // Surface views run the callback later on their GL thread, so it must not rely on
                // the lock held here. Engines run it at once on the calling thread, while the lock
                // is held. Entries whose referrer is any other type, or has been collected, are
                // skipped.
                if (slotReferrer instanceof GLSurfaceView) {
                    ((GLSurfaceView) slotReferrer).queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            cb.runOnEngine(engineId);
                        }
                    });
                } else if (slotReferrer instanceof GLWallpaperService.GLEngine) {
                    cb.runOnEngine(i);
                }
            }
        }
    }

    /**
     * Changes the background in native and returns a new texture of the given {@link BitmapDrawable}.
     * @param ctx
     * @param d
     * @return
     */
    public static Texture changeBackground(Context ctx, BitmapDrawable d) {
        Texture texture = ConfigUtils.getTextureFromDrawable(d);
        ConfigUtils.changeBackground(texture);
        return texture;
    }

    /**
     * Snapshot of the settings that affect the look of the wallpaper; two snapshots are equal when
     * every field matches. backgroundName and clockHandsName must not be null, because equals and
     * hashCode dereference them.
     */
    public static class WallpaperPreferences {
        public final String backgroundName;
        public final String clockHandsName;
        public final int huePreset;
        public final boolean waterEnabled;
        public final boolean particlesEnabled;
        public final boolean rainEnabled;
        public final boolean HPotterEnabled;

        public WallpaperPreferences(String backgroundName, String clockHandsName, int huePreset,
                                    boolean waterEnabled, boolean particlesEnabled, boolean rainEnabled, boolean HPotterEnabled) {
            this.backgroundName = backgroundName;
            this.clockHandsName = clockHandsName;
            this.huePreset = huePreset;
            this.waterEnabled = waterEnabled;
            this.particlesEnabled = particlesEnabled;
            this.rainEnabled = rainEnabled;
            this.HPotterEnabled = HPotterEnabled;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof WallpaperPreferences)) {
                return false;
            } else {
                WallpaperPreferences other = (WallpaperPreferences) obj;
                return
                        this.huePreset == other.huePreset &&
                        this.waterEnabled == other.waterEnabled &&
                        this.particlesEnabled == other.particlesEnabled &&
                        this.rainEnabled == other.rainEnabled &&
                        this.HPotterEnabled == other.HPotterEnabled &&
                        this.backgroundName.equals(other.backgroundName) &&
                        this.clockHandsName.equals(other.clockHandsName);
            }
        }

        @Override
        public int hashCode() {
            int result = this.backgroundName.hashCode();
            result = result * 31 + clockHandsName.hashCode();
            result = result * 31 + huePreset;
            result = result * 31 + (this.waterEnabled ? 1 : 0);
            result = result * 31 + (this.particlesEnabled ? 1 : 0);
            result = result * 31 + (this.rainEnabled ? 1 : 0);
            result = result * 31 + (this.HPotterEnabled ? 1 : 0);
            return result;
        }
    }

    public static WallpaperPreferences getCurrentWallpaperPreferences(SharedPreferences prefs, Context ctx) {
        return new WallpaperPreferences(
                getSelectedBackground(prefs, ctx),
                getSelectedClockHands(prefs, ctx),
                getHuePreset(prefs, ctx),
                isWaterEnabled(prefs, ctx),
                isTouchEnabled(prefs, ctx),
                isAutodropEnabled(prefs, ctx),
                isHPotterEnabled(prefs, ctx)
        );
    }

    /**
     * Selects the saved background from preferences.
     * @return
     */
    public static String getSelectedBackground(Context ctx) {
        return getSelectedBackground(getSharedPrefs(ctx), ctx);
    }

    public static String getSelectedBackground(SharedPreferences prefs, Context ctx) {
        String selectedId = null;
        String key = ctx.getResources().getString(R.string.key_background);
        try {
            // The stored background can be an int id, written by saveBackground for non-Background
            // objects, or a name string. Reading it as an int first and then falling back to the
            // string handles both forms, and a missing or empty value becomes "0".
            selectedId = Integer.toString(prefs.getInt(key, 0));
        } catch (ClassCastException ex) {
            try {
                String val = prefs.getString(key, null);
                if (!TextUtils.isEmpty(val)) {
                    selectedId = val;
                } else {
                    selectedId = "0";
                }
            } catch (ClassCastException ex2) {
                selectedId = "0";
            }
        }
        return selectedId;
    }

    /**
     * Selects the saved clock_hands from preferences.
     * @return
     */
    public static String getSelectedClockHands(Context ctx) {
        return getSelectedClockHands(getSharedPrefs(ctx), ctx);
    }

    public static String getSelectedClockHands(SharedPreferences prefs, Context ctx) {
        String selectedId = null;
        String key = ctx.getResources().getString(R.string.key_clock);
        try {
            // Same int-or-string rule as the background: the defaults write 0 as an int, while
            // saveClockHands writes a name string.
            selectedId = Integer.toString(prefs.getInt(key, 0));
        } catch (ClassCastException ex) {
            try {
                String val = prefs.getString(key, null);
                if (!TextUtils.isEmpty(val)) {
                    selectedId = val;
                } else {
                    selectedId = "0";
                }
            } catch (ClassCastException ex2) {
                selectedId = "0";
            }
        }
        return selectedId;
    }

    /**
     * Saves the given generic background. If it is a Background, then save its name in the preferences
     * and the texture using the {@link #saveTexture(Context, String, Object, Texture)} method,
     * otherwise save its integer id (0 if it is not an Integer).
     * @param ctx
     * @param obj
     * @param t
     */
    public static void saveBackground(Context ctx, Object obj, Texture t) {
        // Kept only when obj is a Background; a null obj also stays null.
        mSavedBackgroundObject = Utils.castOrNull(obj, Background.class);
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        if (obj instanceof Background) {
            String bgName = ((Background) obj).name;
            prefs.edit().putString(ctx.getResources().getString(R.string.key_background), bgName).apply();
            saveTexture(ctx, FILE_WALLPAPER, obj, t);
        } else {
            int selectedId = 0;
            if (obj instanceof Integer) {
                // Any other non-Integer object is stored as id 0.
                selectedId = (int) obj;
            }
            prefs.edit().putInt(ctx.getResources().getString(R.string.key_background), selectedId).apply();
        }
    }

    /**
     * Saves the unified particle images; they are stored as the auto particle.
     * @param ctx
     * @param p
     * @param t
     */
    public static void saveUnifiedParticles(Context ctx, Particle p, Texture[] t) {
        // Unified particles reuse the auto particle storage and preference key.
        saveAutoParticle(ctx, p, t);
    }

    /**
     * Saves the particle and its images for the auto-drop particle system.
     * @param ctx
     * @param p
     * @param t
     */
    public static void saveAutoParticle(Context ctx, Particle p, Texture[] t) {
        mSavedAutoParticleObject = p;
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        if (p != null) {
            String particleName = p.name;
            prefs.edit().putString(ctx.getResources().getString(R.string.key_auto_particle), particleName).apply();
            saveTexture(ctx, FILE_PARTICLES_AUTO, p, null);
            int i;
            // Auto textures occupy the tail of the array, after the manual slots, so only the last
            // imageList.size() entries are written. Example: 5 textures and 3 images give files
            // suffixed 0, 1 and 2 from t[2], t[3] and t[4].
            int startIndex = t.length - p.imageList.size();
            // When there are more images than textures, saving starts at 0 and writes every
            // texture.
            if (startIndex < 0) {
                startIndex = 0;
            }
            for (i = startIndex; i < t.length; ++i) {
                saveTexture(ctx, FILE_PARTICLES_AUTO + (i - startIndex), null, t[i]);
            }
        } else {
            // An int here marks the default particle. The load methods only read files when this
            // key does not hold an int.
            prefs.edit().putInt(ctx.getResources().getString(R.string.key_auto_particle), 0).apply();
        }
    }

    /**
     * Saves the particle and its images for the manual particle system.
     * @param ctx
     * @param p
     * @param t
     */
    public static void saveManualParticle(Context ctx, Particle p, Texture[] t) {
        mSavedManualParticleObject = p;
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        if (p != null) {
            String particleName = p.name;
            prefs.edit().putString(ctx.getResources().getString(R.string.key_manual_particle), particleName).apply();
            saveTexture(ctx, FILE_PARTICLES_MANUAL, p, null);
            // Manual textures occupy the head of the array, so at most imageList.size() entries
            // are saved, starting at index 0.
            int count = t.length > p.imageList.size() ? p.imageList.size() : t.length;
            for (int i = 0; i < count; ++i) {
                saveTexture(ctx, FILE_PARTICLES_MANUAL + i, null, t[i]);
            }
        } else {
            prefs.edit().putInt(ctx.getResources().getString(R.string.key_manual_particle), 0).apply();
        }
    }

    public static void deleteRecursively(File path) {
        if (path.isDirectory()) {
            for (String file : path.list()) {
                deleteRecursively(new File(path, file));
            }
        }
        path.delete();
    }

    public static void saveDefaultClockHands(Context ctx) {
        SharedPreferences.Editor editor = getSharedPrefs(ctx).edit();
        // Removes the key first, because it may hold a string, so that the int written next
        // replaces it.
        editor.remove(ctx.getResources().getString(R.string.key_clock));
        editor.putInt(ctx.getResources().getString(R.string.key_clock), 0);
        editor.apply();
        deleteRecursively(new File(ctx.getFilesDir(), DIR_CLOCK_HANDS));
    }

    public static void saveClockHands(Context context, String name, Vec2 hourPivot, Texture hourTexture, Vec2 minutePivot, Texture minuteTexture, Vec2 secondPivot, Texture secondTexture) {
        File clockHandsDir = new File(context.getFilesDir(), DIR_CLOCK_HANDS);
        // Clears any hands saved earlier and recreates the directory so the three files below can
        // be written into it.
        deleteRecursively(clockHandsDir);
        clockHandsDir.mkdirs();

        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_HOUR).toString(), hourPivot, hourTexture);
        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_MINUTE).toString(), minutePivot, minuteTexture);
        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_SECOND).toString(), secondPivot, secondTexture);
        Utils.getSharedPrefs(context).edit().putString(context.getResources().getString(R.string.key_clock), name).apply();
    }

    static List<Pair<Texture, Vec2>> loadClockHands(Context context) {
        SharedPreferences prefs = Utils.getSharedPrefs(context);

        List<Pair<Texture, Vec2>> result = null;

        try {
            // Only a string name means custom hands were saved. The int 0 written for the defaults
            // throws ClassCastException and returns null.
            String savedName = prefs.getString(context.getResources().getString(R.string.key_clock), null);
            if (savedName == null) {
                return result;
            }
        } catch (ClassCastException ex) {
            return result;
        }

        result = new ArrayList<>();
        result.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_HOUR).toString(), Vec2.class));
        result.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_MINUTE).toString(), Vec2.class));
        result.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_SECOND).toString(), Vec2.class));

        // If any hand fails to load, no hands are returned at all.
        for (Pair p : result) {
            if (p == null || p.first == null || p.second == null) {
                return null;
            }
        }

        return result;
    }


    /**
     * Saves in a file a generic object and a texture.
     * @param ctx
     * @param fileName
     * @param obj
     * @param t
     */
    public static void saveTexture(Context ctx, String fileName, Object obj, Texture t) {
        File file = new File(ctx.getFilesDir(), fileName);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(obj);
            oos.writeObject(t);
        } catch (IOException e) {
            Log.d("TB", "save background", e);
        } finally {
            Utils.closeQuietly(oos);
        }
    }

    /**
     * Loads the preferences related to the saved background. If the preference is a name,
     * then load its texture from file, if not just return that number.
     * @param ctx
     * @return
     */
    static Pair<Texture, Object> loadBackground(Context ctx) {
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        int bgId = -1;
        try {
            // An int, or a missing key, selects a built-in id. -1 arises when the key is missing
            // or holds a string, and then the saved file is read. With a missing key that file may
            // not exist, and result then holds two nulls.
            bgId = prefs.getInt(ctx.getResources().getString(R.string.key_background), -1);
        } catch (ClassCastException ex) {}
        Pair<Texture, Object> result;
        if(bgId != -1) {
            result = new Pair<>(null, bgId);
        } else {
            result = loadTexture(ctx, FILE_WALLPAPER, Object.class);
            mSavedBackgroundObject = Utils.castOrNull(result.second, Background.class);
        }
        return result;
    }

    /**
     * Loads all particle textures in the saved particle (see saveUnifiedParticles method).
     * @param ctx
     * @return
     */
    static Pair<Texture[], Particle> loadUnifiedParticle(Context ctx) {
        // Mirrors saveUnifiedParticles by reading the auto particle storage.
        return loadAutoParticle(ctx);
    }

    /**
     * Loads all particle textures in the saved particle (see saveAutoParticle method).
     * @param ctx
     * @return
     */
    static Pair<Texture[], Particle> loadAutoParticle(Context ctx) {
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        int particleId = -1;
        try {
            particleId = prefs.getInt(ctx.getResources().getString(R.string.key_auto_particle), -1);
        } catch (ClassCastException ex) {}
        Pair<Texture[], Particle> result = null;
        // Textures are read from the numbered files written at save time, one for each image of
        // the particle.
        if (particleId == -1) {
            Pair<Texture, Particle> res = loadTexture(ctx, FILE_PARTICLES_AUTO, Particle.class);
            if (res != null && res.second != null && res.second.imageList != null) {
                result = new Pair<>(new Texture[res.second.imageList.size()], res.second);
                for (int i = 0; i < result.first.length; ++i) {
                    Pair<Texture, Object> item = loadTexture(ctx, FILE_PARTICLES_AUTO + i , Object.class);
                    result.first[i] = item.first;
                }
                mSavedAutoParticleObject = result.second;
            }
        }
        return result;
    }

    /**
     * Loads all particle textures in the saved particle (see saveManualParticle method).
     * @param ctx
     * @return
     */
    static Pair<Texture[], Particle> loadManualParticle(Context ctx) {
        SharedPreferences prefs = Utils.getSharedPrefs(ctx);
        int particleId = -1;
        try {
            particleId = prefs.getInt(ctx.getResources().getString(R.string.key_manual_particle), -1);
        } catch (ClassCastException ex) {}
        Pair<Texture[], Particle> result = null;
        if (particleId == -1) {
            Pair<Texture, Particle> res = loadTexture(ctx, FILE_PARTICLES_MANUAL, Particle.class);
            if (res != null && res.second != null && res.second.imageList != null) {
                result = new Pair<>(new Texture[res.second.imageList.size()], res.second);
                for (int i = 0; i < result.first.length; ++i) {
                    Pair<Texture, Object> item = loadTexture(ctx, FILE_PARTICLES_MANUAL + i, Object.class);
                    result.first[i] = item.first;
                }
                mSavedManualParticleObject = result.second;
            }
        }
        return result;
    }

    /**
     * Returns a pair with the texture and object got from the file.
     * @param ctx
     * @param fileName
     * @return
     */
    public static <T> Pair<Texture, T> loadTexture(Context ctx, String fileName, Class<T> clazz) {
        Texture t = null;
        T obj = null;
        File file = new File(ctx.getFilesDir(), fileName);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            // The object is written first and the texture second by saveTexture, and they must be
            // read in that order. Any read or cast failure clears obj, though a texture read
            // before the failure is kept.
            obj = clazz.cast(ois.readObject());
            t = (Texture)ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d("TB", "load background", e);
            obj = null;
        } finally {
            Utils.closeQuietly(ois);
            Utils.closeQuietly(fis);
        }
        return new Pair<>(t, obj);
    }

    public static Texture[] changeAutoParticleImages(BitmapDrawable[] drawables) {
        int manualParticlesCount = ConfigUtils.getManualParticleCount();
        // Layout shared by the particle-image calls: manual textures come first, then auto
        // textures. The manual slots here stay null, and the count passed along marks where the
        // auto part begins.
        Texture[] textures = new Texture[manualParticlesCount + drawables.length];
        for (int i = 0; i < drawables.length; ++i) {
            textures[manualParticlesCount + i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }
        ConfigUtils.changeParticleImages(textures, manualParticlesCount);
        return textures;
    }

    public static Texture[] changeUnifiedParticleImages(BitmapDrawable[] drawables) {
        Texture[] textures = new Texture[drawables.length];
        for (int i = 0; i < drawables.length; ++i) {
            textures[i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }
        ConfigUtils.setParticleSystem(textures, true);
        // Sets the same textures on both particle systems, and all of them are treated as manual.
        ConfigUtils.setParticleSystem(textures, false, false);
        ConfigUtils.changeParticleImages(textures, textures.length);
        return textures;
    }

    public static Texture[] changeManualParticleImages(BitmapDrawable[] drawables) {
        // The auto slots after the new manual textures are left null; drawables.length marks the
        // end of the manual part.
        Texture[] textures = new Texture[ConfigUtils.getAutoParticleCount() + drawables.length];
        for (int i = 0; i < drawables.length; ++i) {
            textures[i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }
        ConfigUtils.changeParticleImages(textures, drawables.length);
        return textures;
    }

    public static void restoreUnifiedParticleImages(Context ctx) {
        ArrayList<Texture> textures = ConfigUtils.loadParticles(ctx, 1024);
        // Splits the loaded textures half and half between the manual and the auto parts.
        ConfigUtils.changeParticleImages(textures.toArray(new Texture[0]), textures.size() / 2);
    }

    public static void restoreManualParticleImages(Context ctx) {
        int autoParticleCount = ConfigUtils.getAutoParticleCount();
        ArrayList<Texture> textures = ConfigUtils.loadParticles(ctx, 1024);
        for (int i = 0; i < textures.size(); ++i) {
            if (!"StarsParticleSystem".equalsIgnoreCase(textures.get(i).psNames[0])) {
                textures.remove(i);
                // Steps the index back after a removal so the element shifted into slot i is still
                // checked.
                --i;
            }
        }
        // Passing an array longer than the list pads the tail with nulls for the auto slots.
        ConfigUtils.changeParticleImages(textures.toArray(new Texture[textures.size() + autoParticleCount]), textures.size());
    }

    public static void restoreAutoParticleImages(Context ctx) {
        int manualParticleCount = ConfigUtils.getManualParticleCount();
        ArrayList<Texture> textures = ConfigUtils.loadParticles(ctx, 1024);
        for (int i = 0; i < textures.size(); ++i) {
            if (!"AutoStarsParticleSystem".equalsIgnoreCase(textures.get(i).psNames[0])) {
                textures.remove(i);
                --i;
            }
        }
        // Builds the auto-only array with the manual slots first left null, matching the layout
        // used by changeAutoParticleImages.
        Texture[] result = new Texture[textures.size() + manualParticleCount];
        for (int i = 0; i < textures.size(); ++i) {
            result[i + manualParticleCount] = textures.get(i);
        }
        ConfigUtils.changeParticleImages(result, manualParticleCount);
    }

    /**
     * Changes the clock hands in native and returns a list of new textures of the given {@link android.graphics.drawable.BitmapDrawable}s.
     * @param hourDrawable
     * @param minuteDrawable
     * @param secondDrawable
     * @param clockHands
     * @return
     */
    public static Texture[] changeClockHands(BitmapDrawable hourDrawable, BitmapDrawable minuteDrawable, BitmapDrawable secondDrawable, ClockHands clockHands) {
        Texture[] textures = null;
        if (hourDrawable != null && minuteDrawable != null && secondDrawable != null) {
            textures = ConfigUtils.changeClock(hourDrawable, new PointF(clockHands.hour.x, clockHands.hour.y),
                    minuteDrawable, new PointF(clockHands.minute.x, clockHands.minute.y),
                    secondDrawable, new PointF(clockHands.second.x, clockHands.second.y));
        } else {
            ConfigUtils.restoreClock();
        }
        return textures;
    }

    public static <T> T castOrNull(Object object, Class<T> clazz) {
        // A null object passes through as null, and an object of the wrong type also gives null
        // instead of throwing.
        return object == null || clazz.isInstance(object) ? (T)object : null;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Creates a bitmap with the given drawable.
     * @param orig Drawable to be converted to bitmap.
     * @param createNew whether a new bitmap must be drawn even for a bitmap drawable.
     * @return the drawable's own bitmap if it is a bitmap drawable and {@code createNew} is false, otherwise a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable orig, boolean createNew) {
        // Returns the drawable's own bitmap, which is shared rather than copied, unless a new one
        // is asked for.
        if (!createNew && orig instanceof BitmapDrawable && ((BitmapDrawable) orig).getBitmap() != null) {
            return ((BitmapDrawable) orig).getBitmap();
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as colours, are drawn into a 1x1 bitmap.
        if (orig.getIntrinsicWidth() <= 0 || orig.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(orig.getIntrinsicWidth(), orig.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        orig.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        orig.draw(canvas);

        return bitmap;
    }

    public static void writeCenteredTextIntoBitmap(Bitmap bitmap, float size, int color, float radius, float dx, float dy, int shadowColor, String text) {
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(size);
        p.setShadowLayer(radius, dx, dy, shadowColor);
        String[] lines = text.split("\n");

        Rect[] rectArray = new Rect[lines.length];

        int totalHeight = 0;
        int i = 0;
        for (String textItem : lines) {
            rectArray[i] = new Rect();
            p.getTextBounds(textItem, 0, textItem.length(), rectArray[i]);
            totalHeight += rectArray[i].height();
            ++i;
        }

        float posX = bitmap.getWidth() * 0.5f;
        // Starts the first baseline so the whole block is vertically centred: subtracting the
        // first line's top (negative above the baseline) moves the text down by its ascent.
        // Example: bitmap height 100, two lines of height 20 each, top -15 gives (100-40)*0.5+15 =
        // 45.
        float posY = (bitmap.getHeight() - totalHeight) * 0.5f - rectArray[0].top;
        i = 0;
        for (String textItem : lines) {
            canvas.drawText(textItem, posX, posY, p);
            // Lines advance by their measured glyph height, not by font spacing, so lines with no
            // descenders sit closer together. An empty text still yields one line, so rectArray[0]
            // exists.
            posY += rectArray[i].height();
            ++i;

        }
    }

    public static boolean isOffline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected network counts as online; with no networks at all the device is offline.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.isConnected()) return false;
        }
        return true;
    }

    /**
     * Allows to execute a callback for each engine we have in the data structure.
     */
    public interface RunnableWithEngineId {
        void runOnEngine(int id);
    }

}
