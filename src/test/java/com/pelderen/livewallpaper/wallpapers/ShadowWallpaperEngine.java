package com.pelderen.livewallpaper.wallpapers;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The one part of the wallpaper host that Robolectric leaves out: whether an engine is a preview,
 * which the host sets when it attaches the engine.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    /** Whether engines run as a preview; false for the home screen. */
    public static boolean preview;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }
}
