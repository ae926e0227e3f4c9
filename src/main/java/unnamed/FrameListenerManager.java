/*
 * Delivers camera frames from an AndroidCameraView to each registered FrameListener on that
 * listener's own thread. Each worker asks the view for the frame after its listener's lastFrameId,
 * calls onFrame, then stores the frame's nextFrameId. With no frame it waits on its own lock until
 * setCameraView notifies it or the thread is interrupted. The listeners and threads lists are kept
 * index-aligned, and the synchronized add and remove change them together.
 */
package unnamed;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

import ru.selmemex.android.camera.AndroidCameraView;

@Singleton
public class FrameListenerManager {
	private static final String listenerTag = "CameraFrameListener";
	
	private final List<FrameDispatchWorker> listeners;
	private final List<Thread> threads;
	private volatile AndroidCameraView cameraView;
	
	public FrameListenerManager() {
		this.listeners = new CopyOnWriteArrayList<>();
		this.threads = new CopyOnWriteArrayList<>();
		this.cameraView = null;
	}
	
	public synchronized void addListener(@NotNull FrameListener listener) {
		// Re-adding a listener stops its old worker first and restarts delivery from frame id 0.
		removeListener(listener);
		
		listener.lastFrameId = 0;
		FrameDispatchWorker worker = new FrameDispatchWorker(listener);
		Thread thread = new Thread(worker);
		thread.start();
		
		listeners.add(worker);
		threads.add(thread);
	}
	
	public synchronized void removeListener(FrameListener listener) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i).sink.equals(listener)) {
				listeners.remove(i);
				try {
					threads.get(i).interrupt();
					// join blocks until the worker exits, so any onFrame call in progress finishes
					// first.
					threads.get(i).join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				threads.remove(i);
				return;
			}
		}
	}
	
	public void setCameraView(AndroidCameraView cameraView) {
		// Written before the notify so woken workers read the new view; a null view sends them
		// back to waiting.
		this.cameraView = cameraView;
		
		for (FrameDispatchWorker worker : listeners) {
			synchronized (worker.lock) {
				worker.lock.notifyAll();
			}
		}
	}
	
	class FrameDispatchWorker implements Runnable {
		
		private FrameListener sink;
		public Object lock;
		
		public FrameDispatchWorker(FrameListener listener) {
			this.sink = listener;
			lock = new Object();
		}
		
		@Override
		public void run() {
			while (!Thread.interrupted()) {
                FrameBuffer frame = null;
                if (cameraView != null) {
                    frame = cameraView.getFrameAfter(sink.lastFrameId);
                }
                if (frame != null) {

                    sink.onFrame(frame.data, frame.width, frame.height);
                    sink.lastFrameId = frame.nextFrameId;
                } else {
                    // no frame available: sleep until the camera view changes. Looked for again
                    // under the lock, so a view or frame set since the look above is not missed.
                    synchronized (lock) {
                        try {
                            if (cameraView == null || cameraView.getFrameAfter(sink.lastFrameId) == null) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
		}
	}
}
