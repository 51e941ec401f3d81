/*
 * Shared typefaces created once: light sans-serif for edit text and regular sans-serif for labels.
 */
package com.alrora.evityfields.ui.style;

import android.graphics.Typeface;

public class Typefaces {

    public static final Typeface editText = Typeface.create("sans-serif-light", Typeface.NORMAL);

    public static final Typeface label = Typeface.create("sans-serif", Typeface.NORMAL);
}
