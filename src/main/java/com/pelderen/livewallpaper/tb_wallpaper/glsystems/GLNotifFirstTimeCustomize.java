package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import javax.microedition.khronos.opengles.GL10;

/**
 * A notification in the middle of the wallpaper, drawn over everything else: a drawable with a
 * string written on it, whose scale pulses between a minimum and a maximum.
 */
public class GLNotifFirstTimeCustomize extends GLSystem {

    /** Seconds from one largest scale to the next. */
    private static final float PULSE_SECONDS = 2f;

    private float mScaleMin = 1f;
    private float mScaleMax = 1f;

    public GLNotifFirstTimeCustomize(int engineId, GL2GlobalVarPool pool, Context ctx) {
        super(engineId, pool, ctx);
    }

    /**
     * Shows the drawable with the string written in white in its middle.
     * @param ctx
     * @param drawableId
     * @param stringId
     */
    public void setConfig(Context ctx, int drawableId, int stringId) {
        Bitmap bitmap = Utils.drawableToBitmap(ctx.getDrawable(drawableId), true);
        Utils.writeCenteredTextIntoBitmap(bitmap, bitmap.getHeight() * 0.35f, Color.WHITE, 2f, 1f, 1f,
                Color.BLACK, ctx.getString(stringId));
        setBitmap(bitmap);
    }

    public void setScaleMinMax(float min, float max) {
        mScaleMin = min;
        mScaleMax = max;
    }

    @Override
    public void update(GL10 gl, float fInterval) {
        double phase = 2 * Math.PI * mGlobalVarPool.get(GL2GlobalVarPool.TIME) / PULSE_SECONDS;
        mScale = mScaleMin + (mScaleMax - mScaleMin) * (float) (0.5 + 0.5 * Math.sin(phase));
    }

    @Override
    public void onAfterDraw(GL10 gl) {
        draw();
    }
}
