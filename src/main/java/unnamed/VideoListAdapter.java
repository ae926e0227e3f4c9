/*
 * Backs a sticky-header list of Video rows grouped by creation day, keeps a selection flag per
 * row, and passes row, selection and map taps to the gallery activity. The selected list runs
 * parallel to videos by index. Each click handler is made inside getView and recovers its row's
 * position from a view tag set there. Ticking the favorite box writes the change to the database
 * at once. clearSelection and setSelectedIds rewrite the flags and make the list redraw.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.VideoGalleryActivity;
import ru.selmemex.android.video.gallery.Video;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private static final String TAG = "go";
	/**
	 * Index i holds whether videos[i] is selected; it is sized once in the constructor, and the
	 * set calls in clearSelection and setSelectedIds need it to be at least as long as videos.
	 */
	private ArrayList<Boolean> selected = new ArrayList<>();
	private final Context context;
	private final List<Video> videos;
	private final VideoDaoImpl videoDao;
	private final StorageHelper storage;
	private final ItemClickListener itemClickListener;
	private final SelectionListener selectionListener;
	private VideoGalleryActivity activity;
	private final MapClickListener mapListener;

	/**
	 * The activity is stored as all three listeners, so its type implements each listener
	 * interface.
	 */
	public VideoListAdapter(Context context, List<Video> videos, VideoDaoImpl videoDao, StorageHelper storage, VideoGalleryActivity listener) {
		this.context = context;
		this.videos = videos;
		this.videoDao = videoDao;
		this.storage = storage;
		this.itemClickListener = listener;
		this.selectionListener = listener;
		this.activity = listener;
		this.mapListener = listener;
		for (int i = 0; i < videos.size(); i++) {
			selected.add(i, false);
		}


	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the videos' database ids.
		return videos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Video video = videos.get(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;

		ItemHolder itemHolder = new ItemHolder();
		// A new row and holder are made on every call and convertView is not reused, so each row
		// starts from the layout's default states.
		rowView = inflater.inflate(R.layout.video_gallery_row, parent, false);

		itemHolder.checkboxLayout = (RelativeLayout) rowView.findViewById(R.id.select_checkbox_layout);
		itemHolder.checkboxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The layout's tag is the row's CheckBox, and that box's tag is the row position,
				// both set further down; the new state is the opposite of the stored flag, which
				// is then updated and reported.
				CheckBox checkbox = (CheckBox) view.getTag();
				int position = (int) checkbox.getTag();
				checkbox.setChecked(!selected.get(position));
				Video video = videos.get(position);
				selected.set(position, checkbox.isChecked());
				selectionListener.onSelectionChanged(video);
			}
		});

		itemHolder.checkbox = (CheckBox) rowView.findViewById(R.id.select_checkbox);
		itemHolder.titleView = (TextView) rowView.findViewById(R.id.videoTitle);
		itemHolder.dateView = (TextView) rowView.findViewById(R.id.videoDate);
		itemHolder.durationView = (TextView) rowView.findViewById(R.id.videoDuration);
		itemHolder.shareStatusView = (TextView) rowView.findViewById(R.id.videoShareStatus);
		itemHolder.thumbnailView = (ImageView) rowView.findViewById(R.id.videoThumbnail);

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row's own tag holds the ItemHolder, so the position is read from the
				// thumbnail's tag instead.
				int position = (int) view.findViewById(R.id.videoThumbnail).getTag();
				Video video = videos.get(position);
				Log.v("VIDEOF", video.getFileName());
				itemClickListener.onItemClick(video);
			}
		});

		itemHolder.favoriteCheckbox = (CheckBox) rowView.findViewById(R.id.favorite_checkbox);
		itemHolder.favoriteCheckbox.setTag(position);
		itemHolder.favoriteCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (int) view.getTag();
				Video video = videos.get(position);
				// onClick didn't change state yet so inverting current state.
				boolean stateBefore = video.getIsFavorite();
				boolean stateAfter = !stateBefore;

				try {
					// update writes the whole Video row, so the new favorite flag is stored
					// immediately.
					video.setFavorite(stateAfter);
					videoDao.update(video);
				} catch (SQLException e) {
					Logger.getInstance().error(TAG, "Setting video as favourite failed");
					// Restoring state after exception, in the model and on the checkbox.
					video.setFavorite(stateBefore);
					((CheckBox) view).setChecked(stateBefore);
				}
			}
		});

		itemHolder.shakeMarkView = (ImageView) rowView.findViewById(R.id.videoShakeMark);
		itemHolder.shakeMarkView.setTag(position);

		// Адаптация текста в ориентации без панели.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin;
		int fontSize;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			margin = 10;
			fontSize = 14;
		} else {
			margin = 0;
			fontSize = 12;
			// TODO: extract fontSize.
		}
		params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics()));
		itemHolder.titleView.setLayoutParams(params);
		itemHolder.titleView.setTextSize(fontSize);
		itemHolder.dateView.setTextSize(fontSize);
		itemHolder.durationView.setTextSize(fontSize);

		// The holder is attached here and read back below, where the per-position data is bound.
		rowView.setTag(itemHolder);

		itemHolder.mapButton = (Button) rowView.findViewById(R.id.map_button);
		itemHolder.mapButton.setTag(position);
		itemHolder.mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (int) view.getTag();
				Video video = videos.get(position);
				Log.v("VIDEOF", video.getFileName());
				mapListener.onMapClick(video);
			}
		});

		// Without a GPX file the map button gets the inactive background and stops taking taps;
		// otherwise it keeps the layout's defaults.
		if (!video.gpxExist(storage)) {
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				itemHolder.mapButton.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.gallery_map_button_inactive));
			else
				itemHolder.mapButton.setBackground(ContextCompat.getDrawable(context, R.drawable.gallery_map_button_inactive));
			itemHolder.mapButton.setEnabled(false);
		}

		ItemHolder holder = (ItemHolder) rowView.getTag();

		holder.checkboxLayout.setTag(holder.checkbox);
		holder.checkbox.setTag(position);
		holder.checkbox.setChecked(selected.get(position));

		// Setting title [file_name, filesize]
		holder.titleView.setText(String.format("%s, %s", video.getFileName(), FormatUtils.formatBytes(video.getSize(), true)));

		// Setting created_at [date time]
		holder.dateView.setText(String.format("%s %s",
				DateFormat.getTimeFormat(context).format(video.getCreatedAt()),
				DateFormat.getDateFormat(context).format(video.getCreatedAt())));

		// Setting duration [duration string]
		int durationSec = video.getDuration();
		// Zero or negative durations hide the field; since the row is new, this never hides
		// another video's duration.
		if (durationSec > 0) {
			holder.durationView.setText(FormatUtils.formatDuration(durationSec));
		} else {
			holder.durationView.setVisibility(View.GONE);
		}

		// Setting thumbnail image.
		holder.thumbnailView.setTag(position);
		if (video.thumbnailExists(storage)) {
			ImageLoader.getInstance().displayImage("file://" + video.getThumbnailPath(storage), holder.thumbnailView);
		} else {
			holder.thumbnailView.setImageResource(R.drawable.default_thumbnail);
		}

		holder.favoriteCheckbox.setTag(position);
		holder.favoriteCheckbox.setChecked(video.getIsFavorite());

		// Shake mark is shown only for shaken videos.
		holder.shakeMarkView.setTag(position);
		if (video.getIsShaked()) {
			holder.shakeMarkView.setVisibility(View.VISIBLE);
		} else {
			holder.shakeMarkView.setVisibility(View.GONE);
		}

		// Share status ("scheduled", "failed" or other), hidden when empty.
		String cachedResult = ResultCache.get(video.getId());
		if (cachedResult.equals("")) {
			holder.shareStatusView.setVisibility(View.GONE);
		} else {
			// The color comes from comparing the cached text with the localized scheduled and
			// failed messages; any other text gets the default status color.
			if (cachedResult.equals(context.getString(R.string.videoSharingUploadScheduled))) {
				holder.shareStatusView.setTextColor(context.getResources().getColor(R.color.gallery_video_share_scheduled));
			} else if (cachedResult.equals(context.getString(R.string.videoSharingUploadFailed))) {
				holder.shareStatusView.setTextColor(context.getResources().getColor(R.color.gallery_video_share_failed));
			} else {
				holder.shareStatusView.setTextColor(context.getResources().getColor(R.color.gallery_video_share_status));
			}
			holder.shareStatusView.setText(ResultCache.get(video.getId()));
			holder.shareStatusView.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HeaderHolder holder;
		View rowView;
		// Headers, unlike rows, reuse convertView and its HeaderHolder when one is passed in.
		if (convertView == null) {
			holder = new HeaderHolder();
			// Don't inflate root here!
			rowView = inflater.inflate(R.layout.video_gallery_header_row, parent, false);
			holder.headerText = (TextView) rowView.findViewById(R.id.header_text);
			rowView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
			rowView = convertView;
		}

		// Full weekday name, day, month name and year in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());

		holder.headerText.setText(String.format("%s",
				sdf.format(videos.get(position).getCreatedAt())));
		return rowView;
	}

	@Override
	public long getHeaderId(int position) {
		// The creation day as yyyyMMdd is the header id, so videos are grouped by day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		// Equal days give equal ids and later days larger ones, because the digits run from year
		// down to day.
		return Long.parseLong(String.format("%s",
				sdf.format(videos.get(position).getCreatedAt())));
	}

	/**
	 * Clears every flag, then notifies the list so visible checkboxes redraw.
	 */
	public void clearSelection() {
		for (int i = 0; i < videos.size(); i++) {
			selected.set(i, false);
		}
		notifyDataSetChanged();
	}

	public void setSelectedIds(List<Integer> ids) {
		for (int i = 0; i < videos.size(); i++) {
			// A row is selected when its video id is in ids; ids with no matching video are
			// ignored, and each lookup scans ids, so the loop costs videos times ids.
			selected.set(i, ids.contains(videos.get(i).getId()));
		}
		notifyDataSetChanged();
	}

	/**
	 * Views of one row, found once in getView; each row gets its own holder.
	 */
	class ItemHolder {
		RelativeLayout checkboxLayout;
		CheckBox checkbox;
		TextView titleView;
		TextView dateView;
		TextView durationView;
		TextView shareStatusView;
		ImageView thumbnailView;
		ImageView shakeMarkView;
		CheckBox favoriteCheckbox;
		Button mapButton;
	}

	class HeaderHolder {
		TextView headerText;
	}


	/**
	 * Callbacks the constructor's activity receives for a row tap, a selection change and a map
	 * tap.
	 */
	public interface ItemClickListener {
		void onItemClick(Video video);
	}

	public interface SelectionListener {
		void onSelectionChanged(Video video);
	}

	public interface MapClickListener {
		void onMapClick(Video video);
	}
}
