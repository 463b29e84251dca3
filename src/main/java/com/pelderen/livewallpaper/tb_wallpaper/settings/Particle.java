package com.pelderen.livewallpaper.tb_wallpaper.settings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A particle chosen in the settings: its name and the names of its images, one texture each.
 */
public class Particle implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public ArrayList<String> imageList;
}
