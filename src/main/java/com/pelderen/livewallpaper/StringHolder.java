package com.pelderen.livewallpaper;

/**
 * Holds one string; {@link ResourceUtils#getEntryForValue(String, int, int, StringHolder)} puts the normalised setting value in it.
 */
public class StringHolder {

    private String mValue;

    /**
     * @return the value held, or {@code null} if none was set
     */
    public String get() {
        return mValue;
    }

    /**
     * Sets the value held.
     * @param value
     */
    public void set(String value) {
        mValue = value;
    }
}
