/*
 * Holds an ordered list of sign recognitions shared across threads; callers insert into it, move
 * and remove entries, and update them by id. Every operation locks the list itself, and readers
 * get a snapshot copy rather than the live list. Lookups by id scan from the front and act only on
 * the first match, so a duplicate id hides later entries.
 */
package unnamed;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import ru.selmemex.android.model.api.MetaSign;

@Singleton
public class RecognitionQueue {

	/**
	 * An inner, non-static class, so each instance keeps a reference to its enclosing queue.
	 */
	public class SignRecognition {
		private long id;
		private MetaSign metaSign;
		private int number;
		private String label;
		private String slug;
		private Bitmap photo;
		private double distance;
		/**
		 * The value -1 marks that no position has been assigned, which is what hasPosition checks.
		 */
		private int position;

		public SignRecognition(long id, MetaSign metaSign, int number, String label, double distance) {
			super();
			this.id = id;
			this.metaSign = metaSign;
			this.number = number;
			this.label = label;
			this.distance = distance;
			this.position = -1;

			if (metaSign != null) {
				slug = metaSign.getSlug();
			} else {
				// Without a MetaSign the slug is the literal text "NULL", not a null reference.
				slug = "NULL";
			}
		}

		public long getId() {
			return id;
		}

		public MetaSign getMetaSign() {
			return metaSign;
		}

		public int getNumber() {
			return number;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public boolean hasPosition() {
			return position != -1;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getPosition() {
			return position;
		}

		public void setPhoto(Bitmap photo) {
			this.photo = photo;
		}

		public Bitmap getPhoto() {
			// A recycled bitmap counts as absent, so hasBitmap and getBitmap report none once it
			// has been freed.
			return photo == null || photo.isRecycled()
			    ? null
			    : photo;
		}

		public boolean hasBitmap() {
			return getPhoto() != null;
		}

		public Bitmap getBitmap() {
			return getPhoto();
		}

		public String getLabel() {
			return label;
		}

		public String getSlug() {
			return slug;
		}

		public void setSlug(String slug) {
			this.slug = slug;
		}

		public void setLabel(String label) {
			this.label = label;
		}		
	}

	private List<SignRecognition> items = new ArrayList<SignRecognition>();

	@Inject
	public RecognitionQueue() {
	}

	public void insertRecognition(long idRecognitionGroup, MetaSign metaSign, int number, String label, double distance, int position) {
		synchronized (items) {
			try {
				// position must lie between 0 and the current size. An out-of-range value, such as
				// 3 for a two-item list, leaves the list unchanged and only logs the exception.
				items.add(position, new SignRecognition(idRecognitionGroup, metaSign, number, label, distance));
			} catch (IndexOutOfBoundsException e) {
				Crashlytics.logException(e);
			}
		}
	}

	public void removeRecognition(long idRecognition) {
		synchronized (items) {
			for (SignRecognition rec : items) {
				if (rec.getId() == idRecognition) {
					// Removing inside a for-each works only because the loop breaks right after;
					// continuing to iterate would throw ConcurrentModificationException.
					items.remove(rec);
					break;
				}
			}
		}
	}

	public void moveRecognition(long idRecognition, int position) {
		synchronized (items) {
			SignRecognition moved = null;
			for (SignRecognition rec : items) {
				if (rec.getId() == idRecognition) {
					moved = rec;
					break;
				}
			}
			if (moved != null) {
				// position indexes the list after removal. Moving the first of three items to 2
				// puts it last, and so does any position past the end.
				items.remove(moved);
				items.add(Math.min(position, items.size()), moved);
			}
		}
	}

	public void setDistance(long idRecognition, double distance) {
		synchronized (items) {
			for (SignRecognition rec : items) {
				if (rec.getId() == idRecognition) {
					// Updates the shared object in place, so snapshots returned earlier also see
					// the new distance.
					rec.setDistance(distance);
					break;
				}
			}
		}
	}

	public void setPosition(long idRecognition, int position) {
		synchronized (items) {
			for (SignRecognition rec : items) {
				if (rec.getId() == idRecognition) {
					rec.setPosition(position);
					break;
				}
			}
		}
	}

	public List<SignRecognition> getRecognitions() {
		synchronized (items) {
			// Copied under the lock so callers can iterate without holding it. The SignRecognition
			// objects themselves are shared.
			return new ArrayList<SignRecognition>(items);
		}
	}
}
