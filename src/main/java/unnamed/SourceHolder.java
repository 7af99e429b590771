/*
 * Lookup implementation that only carries one Source, fixed at construction.
 */
package unnamed;

public final class SourceHolder implements Lookup
{
    public final Source source;

    public SourceHolder(final Source source) {
        this.source = source;
    }
}
