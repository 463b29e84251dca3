package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.pelderen.livewallpaper.Vec2;

import java.io.Serializable;

/**
 * Clock hands chosen in the settings: the pivot of each hand within its image.
 */
public class ClockHands implements Serializable {
    private static final long serialVersionUID = 1L;

    public Vec2 hour;
    public Vec2 minute;
    public Vec2 second;
}
