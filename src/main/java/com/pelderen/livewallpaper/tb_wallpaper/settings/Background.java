package com.pelderen.livewallpaper.tb_wallpaper.settings;

import java.io.Serializable;

/**
 * A background chosen in the settings; its name is what the preferences store.
 */
public class Background implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
}
