package com.pelderen.livewallpapers.structs;

import java.io.Serializable;

/**
 * A serializable image for the native engine: its size, its ARGB pixels row by row and the names
 * of the particle systems that use it.
 */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;
    public int[] pixels;
    public String[] psNames;
}
