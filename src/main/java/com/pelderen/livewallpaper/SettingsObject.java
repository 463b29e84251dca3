package com.pelderen.livewallpaper;

/**
 * A setting read from the preferences: the type its value was parsed as, the entry shown for it
 * and the value itself.
 */
public class SettingsObject {
    public Class type;
    public String entry;
    public Object value;
}
