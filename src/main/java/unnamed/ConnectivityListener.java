/*
 * Callback pair that receives connectivity transitions: connected, then disconnected.
 */
package unnamed;

public interface ConnectivityListener {
	public void onConnected();
	public void onDisconnected();
}
