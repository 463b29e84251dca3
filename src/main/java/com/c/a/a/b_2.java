package com.c.a.a;

/**
 * Holds one string; {@link a_2#a(String, int, int, b_2)} puts the normalised setting value in it.
 */
public class b_2 {

    private String mValue;

    /**
     * @return the value held, or {@code null} if none was set
     */
    public String a() {
        return mValue;
    }

    /**
     * Sets the value held.
     * @param value
     */
    public void a(String value) {
        mValue = value;
    }
}
