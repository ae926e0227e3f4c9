/*
 * A single-method interface that lets callers trigger a background sync without knowing what
 * performs it.
 */
package unnamed;

/**
 * Something that starts a synchronisation in the background.
 */
public interface SyncStarter {
    void startSync();
}
