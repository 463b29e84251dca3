package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;

import com.pelderen.fancylivewallpaper.R;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

/**
 * The notification that welcomes back a user who has already customized the wallpaper
 * ("max_step" 1 or more), so it never shows beside the first-time one. A tap on it hides it.
 */
public class GLNotifReEngage extends GLNotifFirstTimeCustomize {

    public GLNotifReEngage(int engineId, GL2GlobalVarPool pool, Context ctx) {
        super(engineId, pool, ctx);
        if (Utils.getSharedPrefs(ctx).getInt("max_step", 0) >= 1) {
            setConfig(ctx, R.drawable.notif_customize, R.string.notif_welcome_back);
            float density = pool.get(GL2GlobalVarPool.DENSITY);
            setScaleMinMax(0.75f * density, 1.0f * density);
        }
    }

    @Override
    protected void onTap() {
        setEmpty();
    }
}
