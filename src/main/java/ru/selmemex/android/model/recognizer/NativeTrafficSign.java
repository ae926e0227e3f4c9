package ru.selmemex.android.model.recognizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

import ru.selmemex.android.R;
import ru.selmemex.android.model.object.Node;
import ru.selmemex.android.model.sensor.SelmemexLocation;

import unnamed.NeverNull;
import unnamed.MaybeNull;
import unnamed.NodeView;
import unnamed.BearingUtils;
import unnamed.SignDrawables;
import unnamed.TrafficSignType;
import unnamed.SignPhoto;
import unnamed.SignHistory;
import unnamed.NativeSign;

/**
 * Traffic sign recognized by the native recognizer
 */
public class NativeTrafficSign implements NodeView {
    /**
     * Caps only the stored photos; lastPhoto and signPhotoAmount keep advancing past it.
     */
    private static final int MAX_SIGN_PHOTOS = 10;

    /**
     * Minimum chance for displaying this node when the full threshold is not required
     * @see NativeTrafficSign#MINIMAL_FULL_CHANCE_FOR_DRAW
     */
    private static final float MINIMAL_TWO_CHANCE_FOR_DRAW = -1.6999999F;

    /**
     * Minimum chance for this node to pass the full threshold
     */
    private static final float MINIMAL_FULL_CHANCE_FOR_DRAW = -1.f;

    private View view;
    private Bitmap mLastSnapshot;
    private List<SignPhoto> signPhotos = new ArrayList<>();
    private SignPhoto lastPhoto;
    private float accuracy;
    private Node node;
    private String extraInfo;
    private float chance;
    public int id;

    /**
     * Traffic sign type
     */
    public String type;

    /**
     * Leftmost coordinate of node on frame
     */
    public int xLeftTop;

    /**
     * Topmost coordinate of node on frame
     */
    public int yLeftTop;

    /**
     * Rightmost coordinate of node on frame
     */
    public int xRightBottom;

    /**
     * Bottommost coordinate of node on frame
     */
    public int yRightBottom;

    public double lat;
    public double lon;
    public double bearing;
    public int action;
    private Long serverId;
    /**
     * Counts every photo offered to addSignPhoto, kept or not, and supplies each photo's index.
     */
    private int signPhotoAmount = 0;
    /**
     * One entry per setLocation call; canSave compares only the first and the last.
     */
    private final List<Float> trackBearings = new ArrayList<>();
    private boolean wasSaved = false;

    /**
     * Time of creation in milliseconds
     */
    private long startTrackTime = System.currentTimeMillis();

    public NativeTrafficSign( ) {}
    /**
     * The box is stored as corners, so x = 10 and width = 30 give xRightBottom = 40. Location
     * fields stay unset until setLocation.
     */
    public NativeTrafficSign(NativeSign data, SignHistory history) {
        this();

        action = data.action;
        id = data.id;
        type = data.type;
        xLeftTop = history.x;
        yLeftTop = history.y;
        xRightBottom = history.x + history.width;
        yRightBottom = history.y + history.height;
        extraInfo = data.extraInfo;
        chance = data.chance;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("NativeTrafficSign: id: %d, type: %s, lat: %f, lon: %f, action: %s", id, type, lat, lon, action);
    }

    /**
     * Copies frame and recognition state only; id, type, location, photos and saved state are left
     * as they are.
     */
    public void updatePropertiesFrom(final NativeTrafficSign sign) {
        xLeftTop = sign.xLeftTop;
        yLeftTop = sign.yLeftTop;
        xRightBottom = sign.xRightBottom;
        yRightBottom= sign.yRightBottom;
        extraInfo = sign.extraInfo;
        chance = sign.chance;
        action = sign.action;
    }

    public TrafficSignType getTrafficSignType() {
        return TrafficSignType.fromType(type);
    }

    public boolean isTrackAction()
    {
        return 1 == action;
    }

    public boolean isPersistAction()
    {
        return 2 == action;
    }

    public boolean isRemoveAction()
    {
        return 3 == action;
    }

    public boolean shouldShowSaveView() {
        return getLastSnapshot() != null;
    }

    public boolean shouldHideSaveView() {
        // True for action 2 or 3, the same values isPersistAction and isRemoveAction test.
        return action == 2 || action == 3;
    }

    @MaybeNull
    public Bitmap getLastSnapshot() {
        return mLastSnapshot;
    }

    public void setLastSnapshot(final Bitmap mLastSnapshot) {
        this.mLastSnapshot = mLastSnapshot;
    }

    /**
     * Adds snapshot to list of all snapshots of sign per its life time
     * @param mat Mat of image
     * @param rectOrigin original rectangle of sign on Mat image
     * @param rectExtended extended rectangle of sign on Mat image
     */
    public void addSignPhoto(final Mat mat, final Rect rectOrigin, final Rect rectExtended) {
        // The first five photos are all kept, then only even indexes until ten are stored: indexes
        // 0, 1, 2, 3, 4, 6, 8, 10, 12, 14.
        final SignPhoto signPhoto = new SignPhoto(signPhotoAmount, mat, rectOrigin, rectExtended);

        // if amount of sign photos is less than MAX_SIGN_PHOTOS and (fewer than 5 photos taken or amount of photos is even)
        if (signPhotos.size() < MAX_SIGN_PHOTOS && (signPhotoAmount % 2 == 0 || signPhotoAmount < 5)) {
            signPhotos.add(signPhoto);
        }

        // Set even when the photo was not stored, so the last photo may be absent from signPhotos.
        lastPhoto = signPhoto;
        signPhotoAmount++;
    }

    public int getSignPhotosAmount() {
        return signPhotoAmount;
    }

    @MaybeNull
    public SignPhoto getNearSignPhoto(final int index) {
        // Scans from the newest stored photo and returns the latest whose index is at most the
        // given one, relying on increasing index order. With 0-4, 6 and 8 stored, index 7 gives 6.
        // Returns null when nothing qualifies.
        SignPhoto nearPhoto = null;
        for(int i = signPhotos.size() - 1; i >= 0; i--) {
            final SignPhoto photo = signPhotos.get(i);
            if (photo.getIndex() <= index) {
                nearPhoto = photo;

                break;
            }
        }

        return nearPhoto;
    }

    @MaybeNull
    public SignPhoto getLastSignPhoto() {
        return lastPhoto;
    }

    public boolean hasPhotos() {
        return signPhotos.size() != 0;
    }

    /**
     * @param location SelmemexLocation instance
     * @param lastModelBearing bearing used when the location has no valid bearing
     */
    public void setLocation(@NeverNull SelmemexLocation location, double lastModelBearing) {
        // The fallback keeps one bearing per location in trackBearings even without a valid
        // location bearing.
        if (location.hasValidBearing()) {
            bearing = location.getBearing();
        } else {
            bearing = lastModelBearing;
        }
        lat = location.getLatitude();
        lon = location.getLongitude();
        accuracy = location.getAccuracy();

        trackBearings.add((float) bearing);
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Compares the first and the last tracked bearings with the given delta
     * @return true if sign can be saved, false otherwise
     */
    public boolean canSave() {
        // No bearings means the sign cannot be saved, a single bearing means it can, and two or
        // more need the first and last to pass BearingUtils.checkDelta with 75.
        boolean canSave = true;
        if (trackBearings.size() > 1) {
            final float firstBearing = trackBearings.get(0);
            final float lastBearing = trackBearings.get(trackBearings.size() - 1);

            canSave = BearingUtils.checkDelta(firstBearing, lastBearing, 75);
        } else if (trackBearings.size() <= 0) {
            canSave = false;
        }

        return canSave;
    }

    /**
     * Sets the server node id used as identifier of the node
     */
    public void setServerId(long nodeId) {
        this.serverId = nodeId;
    }

    public Long getServerId() {
        return serverId;
    }

    /**
     * Marks node as saved
     * note: it does not have any checks of state
     */
    public void markAsSaved() {
        wasSaved = true;
    }

    public boolean wasSaved() {
        return wasSaved;
    }

    @Override
    public boolean shouldDisplayView() {
        // Uses the looser, non-full chance threshold.
        return shouldShowSaveView() && checkChanceThreshold(false);
    }

    @Override
    public View createView(LayoutInflater inflater, Context supportContext) {
        // The view is inflated once and then reused; later calls return it without refreshing it.
        if (view == null) {
            this.view = inflater.inflate(R.layout.view_indicated_node, null);
            this.view.setId(id);

            updateView(supportContext);
        }

        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void updateView(Context supportContext) {
        final ImageView snapShotView = (ImageView) view.findViewById(R.id.indicated_node_snapshot);
        final Bitmap snapshot = getLastSnapshot();
        // For the first 2000 ms after creation the snapshot is shown; after that the type's
        // drawable replaces it, and a resolved id of 0 leaves the image unchanged.
        if (startTrackTime + 2000 < System.currentTimeMillis()) {
            int imageId = SignDrawables.resolveDrawable(this, supportContext);
            if (imageId != 0) {
                snapShotView.setImageResource(imageId);
            }
        } else if (snapshot != null && snapShotView != null) {
            snapShotView.setImageBitmap(snapshot);
        }
    }

    @Override
    public boolean hasView() {
        return view != null;
    }

    @Override
    public boolean sameGroup(NodeView trackingView) {
        // Always false, so no other view is ever treated as the same group.
        return false;
    }

    @MaybeNull
    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Get chance of detection of the sign
     */
    public float getChance() {
        return chance;
    }

    /**
     * Both checks are strict. A chance of -1.2 passes the non-full threshold of about -1.7 but
     * fails the full threshold of -1.
     */
    public boolean checkChanceThreshold(boolean full) {
        if (full) {
            return chance > MINIMAL_FULL_CHANCE_FOR_DRAW;
        } else {
            return chance > MINIMAL_TWO_CHANCE_FOR_DRAW;
        }
    }
}
