package unnamed;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

/** Process-wide delete-helper settings, configured on first get(). */
public final class Helpers {
    private static volatile Helpers instance;

    private Helpers() {
    }

    public static boolean isConfigured() {
        return instance != null;
    }

    public static synchronized Helpers get() {
        if (instance == null) {
            instance = new Helpers();
        }
        return instance;
    }

    /** Tells the editor that deletions treat replacement spans as whole units. */
    public void updateEditorInfo(EditorInfo editorInfo) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        editorInfo.extras.putBoolean("com.artykk.vpn.WHOLE_SPAN_DELETE", true);
    }
}
