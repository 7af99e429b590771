/*
 * Wraps an input connection so that deletion requests from the input method first go to a helper
 * that works on the text view's editable text. Only when the helper reports it did not handle the
 * delete is the request passed on to the wrapped connection.
 */
package unnamed;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

public final class DeletionAwareInputConnection extends InputConnectionWrapper {
    public final DeleteHelper deleteHelper;
    public final TextView textView;

    public DeletionAwareInputConnection(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        // The false flag makes the wrapper non-mutable, so its target connection is fixed for its
        // lifetime.
        super(inputConnection, false);
        final DeleteHelper helper = new DeleteHelper(14);
        this.textView = textView;
        this.deleteHelper = helper;
        // Editor info is adjusted only when the shared helper has been configured; otherwise it
        // stays as the caller supplied it.
        if (Helpers.isConfigured()) {
            Helpers.get().updateEditorInfo(editorInfo);
        }
    }

    @Override // android.view.inputmethod.InputConnectionWrapper
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editableText = this.textView.getEditableText();
        return DeleteHelper.handleDelete(this, editableText, beforeLength, afterLength, false) || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override // android.view.inputmethod.InputConnectionWrapper
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editableText = this.textView.getEditableText();
        // Same flow as the method above, but passes true so the helper knows the lengths came from
        // the code-point variant.
        return DeleteHelper.handleDelete(this, editableText, beforeLength, afterLength, true) || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
