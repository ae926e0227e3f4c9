/*
 * Polls the platform connectivity service every ten seconds on a Timer thread and turns the
 * connected state into transition callbacks for registered listeners. start schedules the
 * repeating poll once and also runs one poll right away on the caller's thread; stop cancels the
 * timer. Each poll reads mobile and Wi-Fi state, compares it with the shared connected flag and
 * notifies listeners only when that value flips. A newly added listener gets an immediate
 * onConnected if the last poll saw a connection.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

@Singleton
public class ConnectivityWatcher {
	private static final int POLL_INTERVAL_MS = 10000;
	private final Context context;
	private final ArrayList<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	private Timer timer;
	private boolean connected = false;

    @Inject
    public ConnectivityWatcher(Context context) {
        this.context = context;
    }

	public boolean isConnected() {
		return connected;
	}

	public synchronized void start() {
		// Repeated start calls keep the one existing timer but still run one extra poll each time.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new PollTask(context), POLL_INTERVAL_MS, POLL_INTERVAL_MS);
		}

		//start immediately
		new PollTask(context).run();
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized void addListener(ConnectivityListener listener) {
		listeners.add(listener);

		//notify immediately about the current status
		if (connected) {
			listener.onConnected();
		}
	}

	public synchronized void removeListener(ConnectivityListener listener) {
		listeners.remove(listener);
	}

	class PollTask extends TimerTask {
		private final Context context;

		private PollTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			ConnectivityManager cm = (ConnectivityManager) context
			        .getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Either mobile or Wi-Fi in state CONNECTED counts as connected; a null NetworkInfo
			// counts as not connected.
			boolean connected =
			    (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);

			if (!ConnectivityWatcher.this.connected && connected) {
				notifyConnected();
			}

			if (ConnectivityWatcher.this.connected && !connected) {
				notifyDisconnected();
			}

			// Stored only after both checks, so the comparisons above see the previous poll's
			// value.
			ConnectivityWatcher.this.connected = connected;
		}
	}

	private synchronized void notifyConnected() {
		for (ConnectivityListener listener : listeners) {
			listener.onConnected();
		}
	}

	private synchronized void notifyDisconnected() {
		for (ConnectivityListener listener : listeners) {
			listener.onDisconnected();
		}
	}
}
