/*
 * Abstract base that adds nothing to Observable; subclasses inherit its behaviour unchanged.
 */
package unnamed;

public abstract class ObservableBase extends Observable
{
}
