/*
 * STAND-IN for the wallpaper's native engine library (a renderer, which is not rebuilt here).
 * It has the static calls that the Java side makes, keeps what each call was sent in plain static
 * state that can be read back, and draws nothing.
 */
package com.pelderen.livewallpaper;

import com.pelderen.livewallpapers.structs.Texture;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native engine: global settings, the engines by id, the time and the textures
 * it was sent.
 */
public class Native {

    /**
     * What the stand-in keeps for one engine.
     */
    public static class Engine {
        public boolean visible;
        public boolean hpotter;
        public int width;
        public int height;
        public int touchAction = -1;
        public float touchX;
        public float touchY;
    }

    public static final Map<Integer, Engine> engines = new HashMap<>();

    public static int shapeSize;
    public static int shapeNr;
    public static int shapeSpeed;
    public static int fps;
    public static int hue;
    public static boolean touchEnabled;
    public static boolean scrollEnabled;
    public static boolean waterEnabled;
    public static boolean autodropEnabled;
    public static int autodropNr;
    public static boolean colorChangeEnabled;
    public static int colorChangeSpeed;

    public static int hour = -1;
    public static int minute = -1;
    public static int second = -1;

    public static String shadersPath;
    public static Texture background;
    public static int backgroundId = -1;
    public static Texture[] manualParticles = new Texture[0];
    public static Texture[] autoParticles = new Texture[0];
    /** The hour, minute and second hands; all null while the default hands are shown. */
    public static final Texture[] clockHands = new Texture[3];
    /** The pivot of each hand, x and y. */
    public static final float[][] clockPivots = new float[3][2];

    public static void setShapeSize(int size) {
        shapeSize = size;
    }

    public static void setShapeNr(int nr) {
        shapeNr = nr;
    }

    public static void setShapeSpeed(int speed) {
        shapeSpeed = speed;
    }

    public static void setFPS(int value) {
        fps = value;
    }

    public static void sendHue(int value) {
        hue = value;
    }

    public static void toggleTouch(boolean enabled) {
        touchEnabled = enabled;
    }

    public static void toggleScroll(boolean enabled) {
        scrollEnabled = enabled;
    }

    public static void sendWaterToggle(boolean enabled) {
        waterEnabled = enabled;
    }

    public static void sendAutodropToggle(boolean enabled) {
        autodropEnabled = enabled;
    }

    public static void sendAutodropNr(int nr) {
        autodropNr = nr;
    }

    public static void toggleColorChange(boolean enabled) {
        colorChangeEnabled = enabled;
    }

    public static void setColorChangeSpeed(int speed) {
        colorChangeSpeed = speed;
    }

    public static void setCurrentTime(int h, int m, int s) {
        hour = h;
        minute = m;
        second = s;
    }

    public static void setShadersPath(String path) {
        shadersPath = path;
    }

    /**
     * Shows the given texture as the background.
     * @param texture
     */
    public static void setBackground(Texture texture) {
        background = texture;
        backgroundId = -1;
    }

    /**
     * Shows the built-in background with the given id.
     * @param id
     */
    public static void setBuiltinBackground(int id) {
        background = null;
        backgroundId = id;
    }

    /**
     * Gives the textures to the auto or the manual particle system.
     * @param auto
     * @param textures
     */
    public static void setParticleTextures(boolean auto, Texture[] textures) {
        if (auto) {
            autoParticles = textures;
        } else {
            manualParticles = textures;
        }
    }

    /**
     * Sets one clock hand: 0 hour, 1 minute, 2 second.
     * @param hand
     * @param texture
     * @param pivotX
     * @param pivotY
     */
    public static void setClockHand(int hand, Texture texture, float pivotX, float pivotY) {
        clockHands[hand] = texture;
        clockPivots[hand][0] = pivotX;
        clockPivots[hand][1] = pivotY;
    }

    /**
     * Goes back to the default clock hands.
     */
    public static void restoreDefaultClock() {
        for (int i = 0; i < clockHands.length; ++i) {
            setClockHand(i, null, 0, 0);
        }
    }

    public static void createEngine(int id) {
        engines.put(id, new Engine());
    }

    public static void destroyEngine(int id) {
        engines.remove(id);
    }

    public static void onSurfaceChanged(int id, int width, int height) {
        Engine engine = engines.get(id);
        if (engine != null) {
            engine.width = width;
            engine.height = height;
        }
    }

    public static void onVisibilityChanged(int id, boolean visible) {
        Engine engine = engines.get(id);
        if (engine != null) {
            engine.visible = visible;
        }
    }

    public static void enableHPotter(int id, boolean enabled) {
        Engine engine = engines.get(id);
        if (engine != null) {
            engine.hpotter = enabled;
        }
    }

    public static void onTouch(int id, int action, float x, float y) {
        Engine engine = engines.get(id);
        if (engine != null) {
            engine.touchAction = action;
            engine.touchX = x;
            engine.touchY = y;
        }
    }

    /**
     * Advances the engine by the given seconds and draws its background; the stand-in draws nothing.
     * @param id
     * @param interval
     */
    public static void drawBackground(int id, float interval) {
    }

    /**
     * Draws the water pass; the stand-in draws nothing.
     * @param id
     */
    public static void drawWater(int id) {
    }

    /**
     * Draws the rest of the scene (particles, clock); the stand-in draws nothing.
     * @param id
     */
    public static void drawScene(int id) {
    }
}
