/*
 * Keeps one View reference in a final field, set once.
 */
package unnamed;

import android.view.View;

/** Holds a view. */
public final class ViewHolder {
    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
