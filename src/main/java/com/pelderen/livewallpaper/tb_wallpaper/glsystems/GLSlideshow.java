/*
 * Lists the pictures once at construction and sorts them by name; each frame, update() turns the
 * shared pool's TIME into a picture index, decodes that picture only when the index changes, and
 * hands it to GLSystem.setBitmap(). The picture is drawn in the onAfterBkgDraw phase.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the pictures of assets/slideshow/ one after another, in name order, over the background
 * and under the water.
 */
public class GLSlideshow extends GLSystem {

    private static final String DIR_SLIDESHOW = "slideshow";
    private static final float SECONDS_PER_PICTURE = 5f;

    private String[] mPictures = new String[0];
    /** The picture shown, -1 before the first. */
    protected int mIndex = -1;

    public GLSlideshow(int engineId, GL2GlobalVarPool pool, Context ctx) {
        super(engineId, pool, ctx);
        try {
            mPictures = ctx.getAssets().list(DIR_SLIDESHOW);
            Arrays.sort(mPictures);
        } catch (IOException e) {
            Log.e("GLSlideshow", "list pictures", e);
        }
    }

    @Override
    public void update(GL10 gl, float fInterval) {
        // An empty list, whether there are no pictures or the listing failed, shows nothing; it
        // also keeps the modulo below from dividing by zero.
        if (mPictures.length == 0) {
            return;
        }
        // The cast truncates. For example, with 3 pictures, TIME 12.3 gives 12.3 / 5 = 2.46, so
        // picture 2, and TIME 15.0 gives 3 % 3 = 0, so it wraps to the first.
        int index = (int) (mGlobalVarPool.get(GL2GlobalVarPool.TIME) / SECONDS_PER_PICTURE) % mPictures.length;
        if (index != mIndex) {
            // The index is stored before loading, so a picture that fails to open is not retried
            // every frame, only when its turn comes again.
            mIndex = index;
            InputStream in = null;
            try {
                in = mContext.getAssets().open(DIR_SLIDESHOW + "/" + mPictures[index]);
                setBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                Log.e("GLSlideshow", "load " + mPictures[index], e);
            } finally {
                Utils.closeQuietly(in);
            }
        }
    }

    @Override
    public void onAfterBkgDraw(GL10 gl) {
        draw();
    }
}
