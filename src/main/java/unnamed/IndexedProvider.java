package unnamed;

/**
 * Provides slots by integer index.
 */
public interface IndexedProvider
{
    Slot get(final int index);
}
