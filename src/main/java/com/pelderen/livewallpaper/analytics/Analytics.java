package com.pelderen.livewallpaper.analytics;

import android.util.Log;

/**
 * Tags analytics events. No analytics service is built in: each event is recorded in the log with
 * its parameters.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public enum Event {
        APPLY_WALLPAPER
    }

    public enum Param {
        BACKGROUND, CLOCK_HANDS, PARTICLES_ENABLED, RAIN_ENABLED, WATER_ENABLED, HPOTTER_ENABLED, HUE
    }

    /**
     * A parameter with its value.
     */
    public static class ParamValue {
        final Param param;
        final String value;

        public ParamValue(Param param, String value) {
            this.param = param;
            this.value = value;
        }
    }

    /**
     * Records the event with every parameter name and value, as "EVENT NAME=value NAME=value".
     * @param event
     * @param values
     */
    public static void tagEvent(Event event, ParamValue... values) {
        StringBuilder message = new StringBuilder(event.name());
        for (ParamValue value : values) {
            message.append(' ').append(value.param.name()).append('=').append(value.value);
        }
        Log.i(TAG, message.toString());
    }
}
