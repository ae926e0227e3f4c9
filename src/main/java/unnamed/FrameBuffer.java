/*
 * Holds one frame's bytes and size plus nextFrameId, starting at -1, which readers store after
 * delivery.
 */
package unnamed;

public class FrameBuffer {
	
	public byte[] data;
	public int nextFrameId;
	public int width;
	public int height;
	
	public FrameBuffer(int bufferSize, int width, int height) {
		this.data = new byte[bufferSize];
		nextFrameId = -1;
		this.width = width;
		this.height = height;
	}
	
}
