package com.pelderen.livewallpaper;

import java.io.Serializable;

/**
 * A serializable 2D vector, such as the pivot of a clock hand.
 */
public class Vec2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;
}
