/*
 * Maps one recorded video to a row of the ORMLite "videos" table and finds the files that belong
 * to it on disk. Columns are declared with field annotations, and the column-name constants let
 * those annotations and other code share one spelling. Every file path is built from the stored
 * fileName plus a directory taken from the StorageHelper passed in, so the same row resolves to
 * different files under different helpers. Deleting removes the database row first and only then
 * the files.
 */
package ru.selmemex.android.video.gallery;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import unnamed.Logger;
import unnamed.StorageHelper;
import unnamed.VideoDaoImpl;

@DatabaseTable(daoClass = VideoDaoImpl.class, tableName = "videos")
public class Video {

  /**
   * Column names referenced by the annotations below, so the table's column names and these
   * constants always match.
   */
  static final String FILE_NAME_COLUMN = "file_name";
  static final String FAVORITE_COLUMN = "favorite";
  static final String CREATED_AT_COLUMN = "created_at";
  static final String SHAKE_COLUMN = "shake";
  static final String SIZE_COLUMN = "size";

  /**
   * ORMLite fills this in when the row is inserted, so a new, unsaved Video still holds 0.
   */
  @DatabaseField(generatedId = true)
  private int id;

  @DatabaseField(canBeNull = true)
  private String lonlat;

  @DatabaseField(canBeNull = false)
  private Integer duration;

  @DatabaseField(canBeNull = false, columnName = CREATED_AT_COLUMN)
  private Date createdAt;

  /**
   * The unique base name shared by all of the video's files: videos dir gets ".mp4", "-audio.mp4"
   * and ".gpx", thumbs dir gets ".jpg"; for example "clip1" gives videosDir/clip1.mp4 and
   * thumbsDir/clip1.jpg.
   */
  @DatabaseField(canBeNull = false, unique = true, columnName = FILE_NAME_COLUMN)
  private String fileName;

  @DatabaseField(canBeNull = false, columnName = SIZE_COLUMN)
  private long size;

  @DatabaseField(canBeNull = false, columnName = FAVORITE_COLUMN)
  private Boolean favorite;

  @DatabaseField(canBeNull = false, columnName = SHAKE_COLUMN)
  private Boolean shake;

  public int getId() {
    return id;
  }

  /**
   * Resolves to the ".mp4" file, not the audio track.
   */
  public String getPath(StorageHelper storageHelper) {
    return getVideoFile(storageHelper).getPath();
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public Integer getDuration() {
    return duration;
  }

  public Boolean getIsFavorite() {
    return favorite;
  }

  public Boolean getIsShaked() { return shake; }

  public long getSize() {
    return size;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public void setFavorite(Boolean favorite) {
    this.favorite = favorite;
  }

  public void setShaked(Boolean shake) { this.shake = shake; }

  public void setSize(long size) {
    this.size = size;
  }

  @Override
  public String toString() {
    return String.format("Video(file_name: %s, created_at: %s, duration: %d)", fileName, createdAt, duration);
  }

  /**
   * A SQLException is rethrown unchecked before any file is touched, so a failed row delete leaves
   * all four files in place.
   */
  public long delete(VideoDaoImpl dao, StorageHelper storageHelper) {
    Logger.getInstance().info("selmemex", String.format("Deleting video %s", toString()));

    try {
      dao.delete(this);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    // The result is whatever deleteFiles returns for the thumbnail, audio, video and .gpx files.
    return storageHelper.deleteFiles(new File[]{getThumbnailFile(storageHelper), getAudioFile(storageHelper), getVideoFile(storageHelper), getGpxFile(storageHelper)});
  }

  /**
   * Only the ".mp4" file is checked; the audio, thumbnail and .gpx files may be missing even when
   * this returns true.
   */
  public boolean exists(StorageHelper storageHelper) {
    return getVideoFile(storageHelper).exists();
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public String getThumbnailPath(StorageHelper storageHelper) {
    return getThumbnailFile(storageHelper).getPath();
  }

  public boolean thumbnailExists(StorageHelper storageHelper) {
    return getThumbnailFile(storageHelper).exists();
  }

  public File getGpxFile(StorageHelper storageHelper) {
    return new File(storageHelper.getVideosDir() + File.separator + fileName + ".gpx");
  }

  public boolean gpxExist(StorageHelper storageHelper) {
    return getGpxFile(storageHelper).exists();
  }

  private File getVideoFile(StorageHelper storageHelper) {
    return new File(storageHelper.getVideosDir() + File.separator + fileName + ".mp4");
  }

  private File getThumbnailFile(StorageHelper storageHelper) {
    return new File(storageHelper.getThumbsDir() + File.separator + fileName + ".jpg");
  }

  private File getAudioFile(StorageHelper storageHelper) {
      return new File(storageHelper.getVideosDir() + File.separator + fileName + "-audio.mp4");
  }

    /**
     * Adds duration as seconds to createdAt; for example created at 10:00:00 with duration 90
     * gives 10:01:30.
     */
    public Date getFinishedAt() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getCreatedAt());
        cal.add(Calendar.SECOND, getDuration());
        return cal.getTime();
    }
}
