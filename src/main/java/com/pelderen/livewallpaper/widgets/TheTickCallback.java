package com.pelderen.livewallpaper.widgets;

/**
 * Gets the local time from a {@link TheTick}.
 */
public interface TheTickCallback {
    void onTick(int h, int m, int s);
}
