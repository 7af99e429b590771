/*
 * Tests that a TaskCompletionSource completes only once. After setResult, another setResult or
 * setError throws IllegalStateException and trySetException changes nothing. A null exception
 * throws NullPointerException and leaves the source incomplete.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskCompletionSourceTest {
    @Test
    public void completesOnce() {
        TaskCompletionSource tcs = new TaskCompletionSource();
        List<Object> told = new ArrayList<>();
        // Each completion adds its result here, so a one-item list shows the listeners were told
        // once.
        tcs.source.listeners.add(state -> told.add(state.result));
        tcs.setResult("r");
        assertThrows(IllegalStateException.class, () -> tcs.setResult("s"));
        assertThrows(IllegalStateException.class, () -> tcs.setError(new TaskException("e")));
        tcs.trySetException(new Exception("late"));
        assertEquals(List.of("r"), told);
        assertEquals("r", tcs.source.result);
        assertNull(tcs.source.exception);
    }

    @Test
    public void trySetExceptionRefusesNull() {
        TaskCompletionSource tcs = new TaskCompletionSource();
        assertThrows(NullPointerException.class, () -> tcs.trySetException(null));
        assertFalse(tcs.source.complete);
        Exception e = new Exception("x");
        tcs.trySetException(e);
        assertSame(e, tcs.source.exception);
    }
}
