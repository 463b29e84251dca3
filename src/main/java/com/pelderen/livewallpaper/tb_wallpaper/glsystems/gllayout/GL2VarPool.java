package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;

import java.util.HashMap;

/**
 * Named float variables that GL overlays read.
 */
public class GL2VarPool {

    private final HashMap<String, Float> mVars = new HashMap<>();

    /**
     * @param name
     * @return the variable's value, 0 if it was never set
     */
    public float get(String name) {
        Float value = mVars.get(name);
        return value == null ? 0f : value;
    }

    public void set(String name, float value) {
        mVars.put(name, value);
    }

    /**
     * The pool that all overlays of one engine share: the display density and the time in seconds
     * since the engine started drawing.
     */
    public static class GL2GlobalVarPool extends GL2VarPool {

        public static final String DENSITY = "density";
        public static final String TIME = "time";

        public GL2GlobalVarPool(Context ctx) {
            set(DENSITY, ctx.getResources().getDisplayMetrics().density);
        }

        /**
         * Advances the time by one frame; called before the overlays' own update.
         * @param interval seconds since the last frame
         */
        public void update(float interval) {
            set(TIME, get(TIME) + interval);
        }
    }
}
