/*
 * Holds the details of one recorded video as gathered by whoever builds it. Every field except the
 * size is fixed at construction. fileSize alone can change later through setFileSize, so a result
 * can be created before the final size is known. The field is not volatile and nothing is
 * synchronised, so a size set on one thread is not guaranteed to be visible on another without
 * outside synchronisation.
 */
package unnamed;

import java.util.Date;

/**
 * Describes one finished video file: where it is, when it started, how long it lasted, whether it
 * was marked as favourite or by a shake, and its size once it reached the videos directory.
 */
public class RecordingResult {
    private final String filePath;
    private final String thumbnailPath;
    /**
     * The Date is kept by reference and returned as is, so changing the object returned by
     * getStartTime also changes this result.
     */
    private final Date startTime;
    private final int duration;
    private final boolean favorite;
    private final boolean shake;
    private long fileSize;

    /**
     * duration is in whole seconds; fileSize may be 0 until setFileSize is called.
     */
    public RecordingResult(String filePath, String thumbnailPath, Date startTime, int duration,
                           boolean favorite, boolean shake, long fileSize) {
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
        this.startTime = startTime;
        this.duration = duration;
        this.favorite = favorite;
        this.shake = shake;
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isShake() {
        return shake;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
