/*
 * Groups measuring inputs as final fields set by the constructor; the colors array is stored as
 * passed in.
 */
package unnamed;

import android.content.Context;

/** Measuring inputs: context, colors, size and padding. */
public final class Measure {
    public final Context context;
    public final int[] colors;
    public final float size;
    public final float padding;

    public Measure(Context context, int[] colors, float size, float padding) {
        this.context = context;
        this.colors = colors;
        this.size = size;
        this.padding = padding;
    }
}
