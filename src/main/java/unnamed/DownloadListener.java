/*
 * Callback pair through which a Downloader reports a fetched result or a failure.
 */
package unnamed;

public interface DownloadListener<T> {
    void onSuccess(T result);
    void onFailure();
}
