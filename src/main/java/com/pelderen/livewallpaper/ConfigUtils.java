package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Pair;

import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Sets up the native engine once per process and turns drawables into the textures it is sent:
 * background, particles and clock hands.
 */
public class ConfigUtils {

    private static final String DIR_PARTICLES = "particles";

    private static boolean sInitialized = false;
    private static int sManualParticleCount = 0;
    private static int sAutoParticleCount = 0;

    /**
     * Hands the shaders to the native engine and restores the saved background, particles and
     * clock hands into it. Only the first call in a process does anything.
     * @param ctx
     */
    public static synchronized void initializeOnce(Context ctx) {
        if (sInitialized) {
            return;
        }
        sInitialized = true;
        Native.setShadersPath(Utils.getShadersPath(ctx));

        Pair<Texture, Object> background = Utils.loadBackground(ctx);
        if (background.first != null) {
            changeBackground(background.first);
        } else if (background.second instanceof Integer) {
            Native.setBuiltinBackground((Integer) background.second);
        }

        Pair<Texture[], Particle> manual = Utils.loadManualParticle(ctx);
        if (manual != null) {
            changeParticleImages(manual.first, manual.first.length);
        } else {
            Utils.restoreManualParticleImages(ctx);
        }
        Pair<Texture[], Particle> auto = Utils.loadAutoParticle(ctx);
        if (auto != null) {
            // Manual slots first and left null, as in Utils.changeAutoParticleImages.
            Texture[] textures = new Texture[sManualParticleCount + auto.first.length];
            System.arraycopy(auto.first, 0, textures, sManualParticleCount, auto.first.length);
            changeParticleImages(textures, sManualParticleCount);
        } else {
            Utils.restoreAutoParticleImages(ctx);
        }

        List<Pair<Texture, Vec2>> hands = Utils.loadClockHands(ctx);
        if (hands != null) {
            for (int i = 0; i < hands.size(); ++i) {
                Native.setClockHand(i, hands.get(i).first, hands.get(i).second.x, hands.get(i).second.y);
            }
        }
    }

    /**
     * Returns a texture with the pixels of the drawable's bitmap.
     * @param d
     * @return
     */
    public static Texture getTextureFromDrawable(BitmapDrawable d) {
        return getTextureFromBitmap(d.getBitmap());
    }

    private static Texture getTextureFromBitmap(Bitmap bitmap) {
        Texture texture = new Texture();
        texture.width = bitmap.getWidth();
        texture.height = bitmap.getHeight();
        texture.pixels = new int[texture.width * texture.height];
        bitmap.getPixels(texture.pixels, 0, texture.width, 0, 0, texture.width, texture.height);
        return texture;
    }

    public static void changeBackground(Texture texture) {
        Native.setBackground(texture);
    }

    /**
     * Sends particle textures to native: the first {@code manualCount} are the manual system's, the
     * rest the auto system's. A part that is empty or holds only nulls leaves its system as it is.
     * @param textures
     * @param manualCount
     */
    public static void changeParticleImages(Texture[] textures, int manualCount) {
        Texture[] manual = Arrays.copyOfRange(textures, 0, manualCount);
        Texture[] auto = Arrays.copyOfRange(textures, manualCount, textures.length);
        if (hasTexture(manual)) {
            setParticleSystem(manual, false, false);
        }
        if (hasTexture(auto)) {
            setParticleSystem(auto, true, false);
        }
    }

    private static boolean hasTexture(Texture[] textures) {
        for (Texture texture : textures) {
            if (texture != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the textures to one particle system only; the other one is emptied.
     * @param textures
     * @param auto
     */
    public static void setParticleSystem(Texture[] textures, boolean auto) {
        setParticleSystem(textures, auto, true);
    }

    /**
     * Gives the textures to the auto or the manual particle system.
     * @param textures
     * @param auto
     * @param exclusive whether the other system is emptied; {@code false} keeps its textures
     */
    public static void setParticleSystem(Texture[] textures, boolean auto, boolean exclusive) {
        Native.setParticleTextures(auto, textures);
        if (auto) {
            sAutoParticleCount = textures.length;
        } else {
            sManualParticleCount = textures.length;
        }
        if (exclusive) {
            setParticleSystem(new Texture[0], !auto, false);
        }
    }

    public static int getManualParticleCount() {
        return sManualParticleCount;
    }

    public static int getAutoParticleCount() {
        return sAutoParticleCount;
    }

    /**
     * Loads the built-in particle textures from assets/particles/&lt;particle system name&gt;/.
     * @param ctx
     * @param maxSize the largest width or height a texture may have; larger images are scaled down
     * @return the textures, each with the name of its particle system in {@code psNames}
     */
    public static ArrayList<Texture> loadParticles(Context ctx, int maxSize) {
        ArrayList<Texture> result = new ArrayList<>();
        try {
            // A device lists the folders of particles/; Robolectric lists the files in them too,
            // as "<system>/<image>".
            LinkedHashSet<String> systems = new LinkedHashSet<>();
            for (String entry : ctx.getAssets().list(DIR_PARTICLES)) {
                systems.add(entry.split("/")[0]);
            }
            for (String system : systems) {
                for (String image : ctx.getAssets().list(DIR_PARTICLES + "/" + system)) {
                    InputStream in = ctx.getAssets().open(DIR_PARTICLES + "/" + system + "/" + image);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    Utils.closeQuietly(in);
                    float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    if (scale < 1f) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                                Math.round(bitmap.getHeight() * scale), true);
                    }
                    Texture texture = getTextureFromBitmap(bitmap);
                    texture.psNames = new String[] { system };
                    result.add(texture);
                }
            }
        } catch (IOException e) {
            Log.e("ConfigUtils", "load particles", e);
        }
        return result;
    }

    /**
     * Sends the three clock hands with their pivots to native.
     * @return the textures of the hour, minute and second hands
     */
    public static Texture[] changeClock(BitmapDrawable hourDrawable, PointF hourPivot, BitmapDrawable minuteDrawable, PointF minutePivot,
            BitmapDrawable secondDrawable, PointF secondPivot) {
        Texture[] textures = new Texture[] {
                getTextureFromDrawable(hourDrawable), getTextureFromDrawable(minuteDrawable), getTextureFromDrawable(secondDrawable) };
        PointF[] pivots = new PointF[] { hourPivot, minutePivot, secondPivot };
        for (int i = 0; i < textures.length; ++i) {
            Native.setClockHand(i, textures[i], pivots[i].x, pivots[i].y);
        }
        return textures;
    }

    /**
     * Goes back to the native engine's default clock hands.
     */
    public static void restoreClock() {
        Native.restoreDefaultClock();
    }
}
