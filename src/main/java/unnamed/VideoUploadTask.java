/*
 * Uploads a list of videos to YouTube on an AsyncTask background thread and reports each video's
 * status as a string in ResultCache for the gallery. uploadVideos first marks every video
 * scheduled, then uploads them one at a time with a resumable upload whose progress listener
 * writes the upload state. On success runUpload shows a toast; a Play Services error opens an
 * error dialog and an account problem starts a recovery activity for REQUEST_UPLOAD. Any other I/O
 * error sets a failed status on each video not yet completed.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.VideoGalleryActivity;
import ru.selmemex.android.video.gallery.Video;

public class VideoUploadTask extends AsyncTask<Void, Void, Boolean> {
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    final VideoGalleryActivity activity;
    final StorageHelper storage;
    final List<Video> videos;
    SettingsReaderImpl preferences;

    final ErrorDialogHelper notifier;

    GoogleAccountCredential credential;

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread. The result is true only when no IOException escaped
        // uploadVideos.
        return runUpload(voids);
    }

    protected final Boolean runUpload(Void... voids) {
        try {
            uploadVideos();

            // Toasts must be shown on the UI thread, so the message is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.videoSharingComplete),
                            Toast.LENGTH_LONG).show();
                }
            });

            return true;
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            // This type extends UserRecoverableAuthIOException, which extends IOException, so it
            // has to be caught before both.
            notifier.showErrorDialog(availabilityException.getConnectionStatusCode());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            // Lets the user resolve the account problem. The intent's result comes back to the
            // activity with request code REQUEST_UPLOAD.
            activity.startActivityForResult(userRecoverableException.getIntent(), VideoGalleryActivity.REQUEST_UPLOAD);
        } catch (IOException e) {
            // An IOException ends the whole batch. Every video whose status is not exactly the
            // completed string is set to failed, including videos not yet reached and ones already
            // marked file-not-found.
            e.printStackTrace();
            for (int i = 0; i < videos.size(); i++) {
                Video video = videos.get(i);
                if (!ResultCache.get(video.getId())
                        .equals(activity.getString(R.string.videoSharingUploadCompleted))) {
                    ResultCache.put(video.getId(),
                            activity.getString(R.string.videoSharingUploadFailed));
                }
            }
        }

        return false;
    }

    protected void uploadVideos() throws IOException {
        // The root URL comes from preferences, with the library's default root passed as the
        // argument.
        YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(activity.getString(R.string.pref_googleConsoleAppName))
                .setRootUrl(preferences.getServerUrl(YouTube.DEFAULT_ROOT_URL))
                .build();

        // Add extra information to the video before uploading.
        com.google.api.services.youtube.model.Video videoObjectDefiningMetadata =
                new com.google.api.services.youtube.model.Video();

        // One metadata object with this status serves every video; only the snippet is replaced on
        // each pass.
        VideoStatus status = new VideoStatus();
        status.setPrivacyStatus(preferences.getVideoSharingAccess());
        videoObjectDefiningMetadata.setStatus(status);

        // All videos are marked scheduled before the first upload starts, so the whole batch shows
        // as queued.
        for (int i = 0; i < videos.size(); i++) {
            ResultCache.put(videos.get(i).getId(),
                    activity.getString(R.string.videoSharingUploadScheduled));
        }

        for (int i = 0; i < videos.size(); i++) {
            final Video video = videos.get(i);
            // We set a majority of the metadata with the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();

            String link = new UtmLinkBuilder(activity, "youtube")
                    .withMedium("video_sharing")
                    .withTerm("sharing").build();

            snippet.setTitle(String.format(
                    activity.getString(R.string.videoSharingTitleTemplate), video.getFileName()));
            snippet.setDescription(String.format(
                    activity.getString(R.string.videoSharingDescriptionTemplate), link));

            ArrayList<String> tags = new ArrayList<>();
            Collections.addAll(tags,
                    activity.getResources().getStringArray(R.array.videoSharingTags));
            Calendar now = Calendar.getInstance();
            String[] yearTags = activity.getResources().getStringArray(R.array.videoSharingTagsWithYear);

            // Each template receives the current year number as its argument.
            for (String yearTag : yearTags) {
                tags.add(String.format(yearTag, now.get(Calendar.YEAR)));
            }

            snippet.setTags(tags);

            // Add the completed snippet object to the video resource.
            videoObjectDefiningMetadata.setSnippet(snippet);

            InputStream videoInput;
            try {
                // A missing file is recorded with its path and skipped, and the loop goes on with
                // the next video.
                videoInput = new FileInputStream(new File(video.getPath(storage)));
            } catch (FileNotFoundException e) {
                ResultCache.put(video.getId(),
                        String.format(activity.getString(R.string.videoSharingFileNotFoundUploadFailed),
                                video.getPath(storage)));
                continue;
            }

            // On a fresh file stream, available() gives the whole file's byte count. It is used as
            // the upload length, which lets getProgress compute a fraction.
            final int fileSize = videoInput.available();

            InputStreamContent mediaContent = new InputStreamContent(
                    activity.getString(R.string.pref_shareContentType), videoInput);

            mediaContent.setLength(fileSize);

            YouTube.Videos.Insert videoInsert = youtube.videos().insert(
                    activity.getString(R.string.pref_youtubeShareParts),
                    videoObjectDefiningMetadata, mediaContent);

            // Set the upload type and add an event listener.
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Indicate whether direct media upload is enabled. A value of "True"
            // indicates that direct media upload is enabled and that the entire
            // media content will be uploaded directly with the request.
            // A value of "False" indicates that the
            // request will contain metadata only, and the media content will be
            // uploaded separately.
            uploader.setDirectUploadEnabled(false);

            // The uploader calls this on this worker thread as the state changes, and each state
            // overwrites the video's status. getProgress is a fraction, so 0.25 is formatted as
            // 25.0.
            MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                    case INITIATION_STARTED:
                        ResultCache.put(video.getId(),
                                activity.getString(R.string.videoSharingInitiationStarted));
                        break;
                    case INITIATION_COMPLETE:
                        ResultCache.put(video.getId(),
                                activity.getString(R.string.videoSharingInitiationCompleted));
                        break;
                    case MEDIA_IN_PROGRESS:
                        ResultCache.put(video.getId(), String.format(
                                activity.getString(R.string.videoSharingProgress),
                                uploader.getProgress() * 100));
                        break;
                    case MEDIA_COMPLETE:
                        ResultCache.put(video.getId(),
                                activity.getString(R.string.videoSharingUploadCompleted));
                        break;
                    case NOT_STARTED:
                        ResultCache.put(video.getId(),
                                activity.getString(R.string.videoSharingUploadNotStarted));
                        break;
                    }
                }
            };

            uploader.setProgressListener(progressListener);

            // Call the API and upload the video. The file is closed also when the request fails
            // before its content is sent.
            try {
                // Blocks until the upload ends; an IOException here leaves the loop and reaches
                // runUpload's handler.
                videoInsert.execute();
            } finally {
                videoInput.close();
            }
        }
    }

    /**
     * Creates and executes a task; AsyncTask.execute must be called on the UI thread.
     */
    public static void start(VideoGalleryActivity activity, StorageHelper storage,
                             GoogleAccountCredential credential, List<Video> videos) {
        new VideoUploadTask(activity, storage, credential, videos).execute();
    }

    VideoUploadTask(VideoGalleryActivity activity, StorageHelper storage,
                    GoogleAccountCredential credential, List<Video> videos) {
        this.activity = activity;
        this.storage = storage;
        this.videos = videos;
        // Settings are read through the application context.
        this.preferences = new SettingsReaderImpl(activity.getApplicationContext());
        this.notifier = new ErrorDialogHelper(this.activity);
        this.credential = credential;
    }
}
