/*
 * Shows each Video as a gallery row with file name and size, creation time and date, duration and
 * thumbnail, and sizes the text by screen orientation.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.video.gallery.Video;

public class VideoGalleryAdapter extends ArrayAdapter<Video> {
    private final Context context;
    private final List<Video> videos;
    private final VideoDaoImpl videoDao;
    private final StorageHelper storage;

    public VideoGalleryAdapter(Context context, List<Video> videos, VideoDaoImpl videoDao, StorageHelper storage) {
        super(context, R.layout.video_gallery_row, videos);
        this.context = context;
        this.videos = videos;
        this.videoDao = videoDao;
        this.storage = storage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Video video = videos.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so hiding a view below
        // never carries over to another video's row.
        View rowView = inflater.inflate(R.layout.video_gallery_row, parent, false);

        // Setting title [file_name, filesize]
        TextView titleView = (TextView) rowView.findViewById(R.id.videoTitle);
        titleView.setText(String.format("%s, %s", video.getFileName(), FormatUtils.formatBytes(video.getSize(), true)));

        // Setting created_at [date time]
        TextView dateView = (TextView) rowView.findViewById(R.id.videoDate);
        // Time comes before date, each in the user's system format.
        dateView.setText(String.format("%s %s",
                DateFormat.getTimeFormat(getContext()).format(video.getCreatedAt()),
                DateFormat.getDateFormat(getContext()).format(video.getCreatedAt())));

        // Setting duration [duration string]
        TextView durationView = (TextView) rowView.findViewById(R.id.videoDuration);
        int durationSec = video.getDuration();
        // A zero or negative duration hides the field instead of showing it.
        if (durationSec > 0) {
            durationView.setText(FormatUtils.formatDuration(durationSec));
        } else {
            durationView.setVisibility(View.GONE);
        }

        // Setting thumbnail image.
        ImageView thumbnailView = (ImageView) rowView.findViewById(R.id.videoThumbnail);
        if (video.thumbnailExists(storage)) {
            // The image loader reads the thumbnail from local storage through a file URI; without
            // a thumbnail file the bundled default image is shown.
            ImageLoader.getInstance().displayImage("file://" + video.getThumbnailPath(storage), thumbnailView);
        } else {
            thumbnailView.setImageResource(R.drawable.default_thumbnail);
        }

        // Адаптация текста в ориентации без панели.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin;
        int fontSize;
        // Landscape gives the title a 10 dp bottom margin and 14 sp text, and portrait gives no
        // margin and 12 sp text for all three fields.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            margin = 10;
            fontSize = 14;
        } else {
            margin = 0;
            fontSize = 12;
            // TODO: extract fontSize.
        }
        // The margin is given in dp and converted to pixels for the current density, so 10 dp at a
        // density of 2.0 becomes 20 pixels.
        params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics()));
        titleView.setLayoutParams(params);
        titleView.setTextSize(fontSize);
        dateView.setTextSize(fontSize);
        durationView.setTextSize(fontSize);

        return rowView;
    }
}
