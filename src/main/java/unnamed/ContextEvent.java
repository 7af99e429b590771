/*
 * Carries an Android Context as one public, final field.
 */
package unnamed;

import android.content.Context;

public final class ContextEvent {
    public final Context context;

    public ContextEvent(Context context) {
        this.context = context;
    }
}
