/*
 * Callback interface with one method, called when the stored node count may change.
 */
package unnamed;

/**
 * Told when the number of stored nodes may have changed (Node.triggerNodeCountListeners).
 */
public interface NodeCountListener {
    void onNodeCountChanged();
}
