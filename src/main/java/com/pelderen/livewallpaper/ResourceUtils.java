package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Asset copying and settings lookup. The application context kept by the copy is the one the
 * lookup reads its string arrays from.
 */
public class ResourceUtils {

    private static Context sContext;

    /**
     * Copies an asset to a file and keeps the application context. A failure is logged, not thrown.
     * @param ctx
     * @param asset name of the asset
     * @param destPath path of the file to write
     */
    public static void copyAsset(Context ctx, String asset, String destPath) {
        sContext = ctx.getApplicationContext();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(asset);
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("ResourceUtils", "copy " + asset + " to " + destPath, e);
        } finally {
            Utils.closeQuietly(in);
            Utils.closeQuietly(out);
        }
    }

    /**
     * Looks the value up in the values string-array.
     * @param value the stored value
     * @param valuesArrayId string-array of the valid values
     * @param entriesArrayId string-array of the entries shown for those values
     * @param out gets the value if it is valid, otherwise the first value of the array
     * @return the entry matching the value put in {@code out}
     */
    public static String getEntryForValue(String value, int valuesArrayId, int entriesArrayId, StringHolder out) {
        Resources res = sContext.getResources();
        String[] values = res.getStringArray(valuesArrayId);
        int index = Math.max(0, Arrays.asList(values).indexOf(value));
        out.set(values[index]);
        return res.getStringArray(entriesArrayId)[index];
    }
}
