/*
 * Shows the app's recorded videos as a filterable list and lets the user select, delete, open,
 * map, share or upload them. The spinner position sets `filter`, and `refreshVideos` reloads
 * `videos` from the DAO and replaces the adapter. Adapter callbacks toggle entries in
 * `selectedVideos`, which the delete, share and upload actions all read. Each change calls
 * `invalidateOptionsMenu`, whose `onCreateOptionsMenu` switches which bottom buttons are visible.
 * Uploading needs a chosen account: without one, `chooseAccount` opens the picker, and its result
 * stores the name and retries `uploadSelected`.
 */
package ru.selmemex.android.activities;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.inject.Inject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

import ru.selmemex.android.R;
import ru.selmemex.android.video.gallery.Video;
import ru.selmemex.android.views.SelmemexSpinner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import unnamed.ErrorDialogHelper;
import unnamed.StorageHelper;
import unnamed.SelmemexOrmHelper;
import unnamed.SettingsPreferences;
import unnamed.VideoUploadTask;
import unnamed.ResultCache;
import unnamed.VideoDaoImpl;
import unnamed.VideoListAdapter;

/**
 * Registered as a cache listener only between onStart and onStop; the adapter reports clicks, map
 * clicks and selection toggles back through the three listener interfaces.
 */
public class VideoGalleryActivity extends RoboBindToServiceActivity
implements ResultCache.CacheListener, VideoListAdapter.SelectionListener, VideoListAdapter.ItemClickListener, VideoListAdapter.MapClickListener {
	/**
	 * Spinner position 0; refreshVideos maps positions 1 to 3 to the other DAO queries.
	 */
	private static final int FILTER_ALL = 0;

	private StickyListHeadersListView listView; 
	private VideoListAdapter adapter;
	private SelmemexSpinner filterSpinner;
	private View shareButton;
	private View deleteAllButton;
	private View deleteSelectedButton;
	private View clearSelectionButton;
	private TextView emptyView;

	@Inject private StorageHelper storagePaths;
	private VideoDaoImpl videoDao;
	/**
	 * Replaced, not modified, by each refreshVideos, so it always holds the list the current
	 * adapter was built from.
	 */
	private List<Video> videos = new ArrayList<Video>();
	/**
	 * Final and cleared in place, so the share, delete and upload actions always read the current
	 * selection; entries are matched by id.
	 */
	private final List<Video> selectedVideos = new ArrayList<Video>();
	private int filter = FILTER_ALL;

	/**
	 * Request codes handled in onActivityResult; they must stay distinct from each other and from
	 * ErrorDialogHelper.REQUEST_RECOVER_PLAY_SERVICES, the Play services recovery result.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 12;
	/**
	 * An OK result retries the upload; any other result opens the account picker.
	 */
	public static final int REQUEST_UPLOAD = 11;
	private GoogleAccountCredential credential;
	private SettingsPreferences accountPreferences;
	private ErrorDialogHelper errorDialogHelper;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper taken here is released in onDestroy; each getHelper needs one releaseHelper.
		videoDao = OpenHelperManager.getHelper(this, SelmemexOrmHelper.class).getVideoDao();

		errorDialogHelper = new ErrorDialogHelper(this);

		// The credential only requests the YouTube upload scope.
		credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/youtube.upload"));

		accountPreferences = new SettingsPreferences(this);
		// A saved account is preselected; if none was saved, uploadSelected opens the picker
		// first.
		credential.setSelectedAccountName(accountPreferences.getVideoSharingAccount());

		// set up action bar
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);           // creates caret back home button

			actionBar.setDisplayShowCustomEnabled(true);
			int displayOption = ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP;
			actionBar.setDisplayOptions(displayOption);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(getLayoutInflater().inflate(R.layout.video_gallery_action_bar, null), params);
		}
		setContentView(R.layout.video_gallery_activity);

		listView = (StickyListHeadersListView) findViewById(R.id.list);
		// adapter is still null here; the real one is built by refreshVideos when the spinner
		// reports a selection, or on re-creation by onRestoreInstanceState.
		listView.setAdapter(adapter);

		shareButton = findViewById(R.id.share_selected_button);
		deleteAllButton = findViewById(R.id.delete_all_button);
		deleteSelectedButton = findViewById(R.id.delete_selected_button);
		clearSelectionButton = findViewById(R.id.clear_selection_button);
		emptyView = (TextView) findViewById(R.id.empty);

		// setup filter spinner
		final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.gallery_filters, R.layout.spinner_item);
		filterSpinner = (SelmemexSpinner) findViewById(R.id.gallery_filter);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		filterSpinner.setAdapter(spinnerAdapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(
					final AdapterView<?> parentView,
					final View selectedItemView,
					final int position,
					final long id) {
				// The restored spinner reports the filter onRestoreInstanceState already listed;
				// rebuilding the list then would drop the restored selection.
				if(position == filter && adapter != null) {
					return;
				}
				filter = position;
				refreshVideos();
				// Entries from the previous filter may not be in the new list, so the selection is
				// dropped.
				selectedVideos.clear();
				invalidateOptionsMenu();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
			}
		});
		// On first creation filter is 0 and adapter is null, so the spinner's initial selection
		// callback passes the guard and builds the list through refreshVideos.
		filterSpinner.setSelection(filter);

		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.deleteAll)
				.setMessage(R.string.confirmDeleteAll)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// delete all listed videos
						for(int i = 0; i < videos.size(); i++) {
							Video vd = videos.get(i);
							if(vd != null)
							vd.delete(videoDao, storagePaths);
						}
						// clean up remaining files in the storage directories
						if(filter == FILTER_ALL) {
							try {
								FileUtils.cleanDirectory(new File(storagePaths.getVideosDir()));
								FileUtils.cleanDirectory(new File(storagePaths.getThumbsDir()));
							} catch(final IllegalArgumentException ex) {
								Crashlytics.logException(ex);
								ex.printStackTrace();
							} catch(final IOException ex) {
								Crashlytics.logException(ex);
								ex.printStackTrace();
							}
						}						
						// The list is shown empty directly, without querying the DAO again.
						adapter = new VideoListAdapter(VideoGalleryActivity.this, new ArrayList<Video>(), videoDao, storagePaths, VideoGalleryActivity.this);
						listView.setAdapter(adapter);
						listView.invalidate();
						emptyView.setVisibility(View.VISIBLE);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();  
			}
		});

		deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.deleteSelected)
				.setMessage(R.string.confirmDeleteSelected)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// An exception from one delete stops the loop and skips the clear, but
						// refreshVideos below still reloads the list from the DAO.
						try {
							for(int i = 0; i < selectedVideos.size(); i++) {
								Video vd = selectedVideos.get(i);
								if(vd != null)
								vd.delete(videoDao, storagePaths);
							}
							selectedVideos.clear();
						} catch(final Exception ex) {
							Crashlytics.logException(ex);
							ex.printStackTrace();
						}
						refreshVideos();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();	
			}
		});

		clearSelectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedVideos.clear();
				// The adapter is null until the first refreshVideos.
				if(adapter != null)
					adapter.clearSelection();
				invalidateOptionsMenu();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareOptions();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cache change notifications arrive in onChanged only while the activity is visible;
		// onStop removes the listener.
		ResultCache.addListener(this);
	}

	@Override
	public void onStop() {
		ResultCache.removeListener(this);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(@NotNull final Bundle outState) {
		// The selection is saved as video ids; onRestoreInstanceState maps them back to objects in
		// the reloaded list.
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for(int i = 0; i < selectedVideos.size(); i++) {
			ids.add(selectedVideos.get(i).getId());
		}
		outState.putIntegerArrayList("selection", ids);
		outState.putInt("filter", filter);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(@NotNull final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		final ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList("selection");
		final int newFilter = savedInstanceState.getInt("filter");
		// The list is rebuilt when the saved filter differs from the current one or the list is not
		// built yet. Ids with no matching video in the list are not added to selectedVideos.
		if(newFilter != filter || adapter == null) {
			filter = newFilter;
			refreshVideos();
		}
		// The ids list comes from onSaveInstanceState, which always stores one. For example, saved
		// ids [3, 9] with only id 3 still listed put one video in selectedVideos, but both ids are
		// passed to the adapter.
		if(!ids.isEmpty() && adapter != null) {
			for(int i = 0; i < ids.size(); i++) {
				for(int j = 0; j < videos.size(); j++) {
					if(videos.get(j).getId() == ids.get(i)) {
						selectedVideos.add(videos.get(j));
						break;
					}
				}
			}
			adapter.setSelectedIds(ids);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the getHelper call in onCreate.
		OpenHelperManager.releaseHelper();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		// The action bar's up caret just closes the gallery.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// actionbar
		getMenuInflater().inflate(R.menu.video_gallery_activity_actions, menu);

		// activity buttons
		if(selectedVideos.isEmpty()) {
			deleteAllButton.setVisibility(View.VISIBLE);
			deleteSelectedButton.setVisibility(View.GONE);
			clearSelectionButton.setVisibility(View.GONE);
			// place share button left of the delete all button
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)shareButton.getLayoutParams();
			// RelativeLayout keeps one value per rule, so setting LEFT_OF again replaces the
			// previous anchor.
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			p.addRule(RelativeLayout.LEFT_OF,R.id.delete_all_button);
			shareButton.setLayoutParams(p);
		} else {
			deleteAllButton.setVisibility(View.GONE);
			deleteSelectedButton.setVisibility(View.VISIBLE);
			clearSelectionButton.setVisibility(View.VISIBLE);
			// place share button left of the clear selection button
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)shareButton.getLayoutParams();
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			p.addRule(RelativeLayout.LEFT_OF, R.id.clear_selection_button);
			shareButton.setLayoutParams(p);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(final Video video) {
		// launch new video player activity intent
		final Intent intent = new Intent(VideoGalleryActivity.this, VideoPlayerActivity.class);
		// VideoGalleryMapActivity reads this extra back as an Integer.
		intent.putExtra("video_id", video.getId());
		startActivity(intent);
	}

	@Override
	public void onMapClick(final Video video) {
		// launch map activity intent
		final Intent intent = new Intent(this, VideoGalleryMapActivity.class);
		intent.putExtra("video_id", video.getId());
		startActivity(intent);
	}

	/**
	 * Toggles by id. A video whose id is already in the selection is removed; otherwise it is
	 * appended. So selecting id 7 twice leaves the selection as it was.
	 */
	@Override
	public void onSelectionChanged(final Video vd) {
		// check if selected video previously selected/unselected and update list
		boolean removed = false;
		for(int i = 0; i < selectedVideos.size(); i++) {
			if(selectedVideos.get(i).getId() == vd.getId()) {
				selectedVideos.remove(i);
				removed = true;
			}
		}
		if(!removed) {
			selectedVideos.add(vd);
		}
		invalidateOptionsMenu();
	}

	private void refreshVideos() {
		// update videos list
		switch(filter) {
		case FILTER_ALL: videos = videoDao.findAllNewestFirst(); break;
		case 1: videos = videoDao.findFavorites(); break;
		case 2: videos = videoDao.findNormal(); break;
		case 3: videos = videoDao.findShaken(); break;
		}
		// update listview
		adapter = new VideoListAdapter(VideoGalleryActivity.this, videos, videoDao, storagePaths, this);
		listView.setAdapter(adapter);
		listView.invalidate();
		invalidateOptionsMenu();
		// emptyView shows only when the chosen query returned nothing.
		if(videos.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// Play services recovery result: retry the upload on success, otherwise show an error.
		case ErrorDialogHelper.REQUEST_RECOVER_PLAY_SERVICES:
			if(resultCode == RESULT_OK) {
				uploadSelected();
			} else {
				errorDialogHelper.showError();
			}
			break;
		case REQUEST_UPLOAD:
			if (resultCode == RESULT_OK) {
				uploadSelected();
			} else {
				// Any result other than OK sends the user to pick an account again.
				chooseAccount();
			}
			break;

		case REQUEST_ACCOUNT_PICKER: {
			// The picker returns the chosen name under KEY_ACCOUNT_NAME; a cancelled picker or a
			// missing name does nothing.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				final String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					// Persisted so that the next onCreate preselects this account.
					accountPreferences.setVideoSharingAccount(accountName);
					uploadSelected();
				}
			}
			break;
		}
		}
	}

	private void uploadSelected() {
		if(credential.getSelectedAccountName() == null) {
			chooseAccount();
		} else {
			// The upload task receives the live selection list, not a copy made here.
			VideoUploadTask.start(this, storagePaths, credential, selectedVideos);
		}		
	}

	private void shareSelected() {
		// collect video uris
		final ArrayList<Uri> videoUris = new ArrayList<Uri>();
		for(final Video vd : selectedVideos) {
			// Each selected file is resolved to a MediaStore Uri; files that no longer exist give
			// null and are skipped.
			final Uri uri = findOrInsertVideoUri(vd.getPath(storagePaths));
			if(uri != null) {
				videoUris.add(uri);
			}
		}
		// send intent
		if(!videoUris.isEmpty()) {
			final Intent intent = new Intent();
			intent.setType(getString(R.string.pref_shareContentType));
			// Two or more streams need ACTION_SEND_MULTIPLE with a list extra; a single one uses
			// ACTION_SEND.
			if(videoUris.size() > 1) {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
			} else {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
			}
			startActivity(Intent.createChooser(intent, getString(R.string.shareVideosTo)));
		}
	}

	private void showShareOptions() {
		// With nothing selected, only an informational dialog is shown.
		if(selectedVideos.isEmpty()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.selectionNeeded)
			.setMessage(R.string.confirmSelectionNeeded)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.show();	
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.videoSharingOptionsTitle));
			builder.setItems(getResources().getStringArray(R.array.videoSharingOptions), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					switch(item) {
					// The cases follow the order of the videoSharingOptions string array.
					case 0: uploadSelected(); break; // upload to youtube
					case 1: shareSelected(); break;	 // any other app
					}
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	public void chooseAccount() {
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}

	/**
	 * Finds the MediaStore row whose DATA column matches the path and returns its content Uri. If
	 * there is none and the file exists, it inserts a row when external storage is mounted, or
	 * returns a file Uri when it is not. Otherwise it returns null.
	 */
	private Uri findOrInsertVideoUri(final String videoPath) {
		final ContentResolver resolver = getContentResolver();
		final String[] projection = {MediaStore.Video.Media._ID};
		// query
		final Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Video.VideoColumns.DATA + " LIKE ?" , new String[] { videoPath }, null);
		// if already inserted
		if(cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
			final long videoId = cursor.getLong(id);
			cursor.close();
			// The Uri is the collection Uri plus "/" and the row id; for example, id 42 gives
			// EXTERNAL_CONTENT_URI + "/42".
			return Uri.parse(videoId != -1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/" + videoId : null);
		}
		if(cursor != null) {
			cursor.close();
		}
		// if not
		final File video = new File(videoPath);
		if(video.exists()) {
			// insert video if SD card is mounted, if not return file URI
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				final ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, videoPath);
				// insert returns the Uri of the new row.
				return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return Uri.fromFile(video);
			}
		}
		// file not found
		return null;
	}

	@Override
	public void onChanged() {
		// onChanged can be called from any thread, so the adapter is only touched on the UI
		// thread; it may still be null before the first refresh.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
