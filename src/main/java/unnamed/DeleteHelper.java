/*
 * Widens a delete-around-cursor request so that any ReplacementSpan it touches is removed whole.
 * It then performs the delete itself inside a batch edit. It returns false, leaving the request to
 * normal handling, when there is nothing to widen.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.inputmethod.InputConnection;

/** Deletes whole replacement spans (such as emoji) that a deletion around the cursor reaches into. */
public final class DeleteHelper {
    public final int kind;

    public DeleteHelper(int kind) {
        this.kind = kind;
    }

    public static boolean handleDelete(InputConnection connection, Editable editable, int before, int after, boolean inCodePoints) {
        if (editable == null || before < 0 || after < 0) {
            return false;
        }
        int cursor = Selection.getSelectionStart(editable);
        // Only a collapsed cursor counts; a selection, or no cursor at all, returns false.
        if (cursor < 0 || cursor != Selection.getSelectionEnd(editable)) {
            return false;
        }
        // Counts are clamped to the text: in chars, cursor 5 with before 9 gives from 0. In code
        // points, a surrogate pair moves as one step.
        int from = inCodePoints
                ? Character.offsetByCodePoints(editable, cursor, -Math.min(before, Character.codePointCount(editable, 0, cursor)))
                : Math.max(cursor - before, 0);
        int to = inCodePoints
                ? Character.offsetByCodePoints(editable, cursor, Math.min(after, Character.codePointCount(editable, cursor, editable.length())))
                : Math.min(cursor + after, editable.length());
        ReplacementSpan[] spans = editable.getSpans(from, to, ReplacementSpan.class);
        if (from == to || spans.length == 0) {
            return false;
        }
        // Example: from 3, to 5 and a span over 2..4 widen the range to 2..5.
        for (ReplacementSpan span : spans) {
            from = Math.min(from, editable.getSpanStart(span));
            to = Math.max(to, editable.getSpanEnd(span));
        }
        connection.beginBatchEdit();
        editable.delete(from, to);
        connection.endBatchEdit();
        return true;
    }
}
