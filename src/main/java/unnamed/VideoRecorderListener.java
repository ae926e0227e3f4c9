package unnamed;

/**
 * Callback interface for one-off video saved and error events (delivered on the background recording thread).
 */
public interface VideoRecorderListener {

	void onVideoSaved(RecordingResult recordInfo);

	/**
	 * Called once recording has stopped or its stop has been requested.
	 */
	void onRecordError(final Exception e);
	
}
