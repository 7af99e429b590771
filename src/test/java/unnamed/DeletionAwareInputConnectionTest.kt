/*
 * Robolectric tests of DeletionAwareInputConnection, which handles some deletions itself and
 * passes others to the wrapped connection, and of the string form of TextContextMenuItem.
 */
package unnamed

import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.textclassifier.TextClassification
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeletionAwareInputConnectionTest {
    @Test
    fun helperHandledDeletionDoesNotReachWrappedConnection() {
        val text = EditText(RuntimeEnvironment.getApplication())
        text.setText("ab:)cd")
        // The span covers ":)" at offsets 2 to 4, and the cursor sits right after it.
        text.editableText.setSpan(ImageSpan(ColorDrawable()), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSelection(4)
        val wrapped = mutableListOf<Int>()
        val target = object : BaseInputConnection(text, true) {
            // Records what reaches the wrapped connection: before for the char variant and its
            // negation for the code-point variant, without editing the text.
            override fun deleteSurroundingText(before: Int, after: Int) = true.also { wrapped += before }
            override fun deleteSurroundingTextInCodePoints(before: Int, after: Int) = true.also { wrapped += -before }
        }
        val connection = DeletionAwareInputConnection(EditorInfo(), target, text)
        // Deleting one char back from the span's end removes the whole span, and the wrapped
        // connection never sees it.
        assertEquals(true, connection.deleteSurroundingText(1, 0))
        assertEquals("abcd", text.text.toString())
        assertEquals(true, connection.deleteSurroundingTextInCodePoints(1, 0))
        assertEquals(true, connection.deleteSurroundingText(0, 1))
        assertEquals("abcd", text.text.toString())
        // Only the code-point call (-1) and the forward delete (0) were passed on.
        assertEquals(listOf(-1, 0), wrapped)
    }

    @Test
    fun menuItemPrintsKeyClassificationAndIndex() {
        val classification = TextClassification.Builder().setText("x").build()
        assertEquals(
            "TextContextMenuRemoteActionItem(key=k, textClassification=$classification, index=3)",
            TextContextMenuItem("k", classification, 3).toString(),
        )
    }
}
