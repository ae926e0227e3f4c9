package unnamed;

/**
 * Receives camera preview frames; FrameListenerManager runs one dispatch thread per listener.
 */
public abstract class FrameListener {

	/**
	 * <p> Keep in mind that format is equal to preview format, i.e. NV21 (YUV420SP)
	 * <p> Length of bytes is (width * height * 3/2)
	 * 
	 * @param data frame bytes
	 * @param width frame width
	 * @param height frame height
	 */
    public abstract void onFrame(byte[] data, int width, int height);
    /**
     * Id passed to getFrameAfter. It is set to 0 on add and advanced after each delivered frame.
     */
    public int lastFrameId;
    
}
