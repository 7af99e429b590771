/*
 * Bundles a context, a colour array, a size and a padding into final fields; the array is kept as
 * passed, so later changes to it show through.
 */
package unnamed;

import android.content.Context;

/** A cached copy of a measure's inputs. */
public final class Snapshot {
    public final Context context;
    public final int[] colors;
    public final float size;
    public final float padding;

    public Snapshot(Context context, int[] colors, float size, float padding) {
        this.context = context;
        this.colors = colors;
        this.size = size;
        this.padding = padding;
    }
}
