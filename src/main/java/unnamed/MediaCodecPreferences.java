/*
 * Finds the device's AVC encoder and its input color format, then remembers both in the default
 * shared preferences so later calls and later launches skip the search. Each getter reads its
 * preference first and asks AvcEncoderSelector only on a miss, through one encoder lookup cached
 * per instance. Nothing here recomputes a value once it is stored.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Class for interaction with shared preferences
 * regarding selected encoder.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecPreferences {

    private static final String PREF_CODEC_NAME = "pref_mediaCodecName";
    private static final String PREF_CODEC_COLOR = "pref_mediaCodecColor";

    private final SharedPreferences preferences;
    private final AvcEncoderSelector codecFinder;

    @Nullable
    private MediaCodecInfo cachedCodecInfo;


    public MediaCodecPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.codecFinder = AvcEncoderSelector.create();
    }

    @Nullable
    public Integer getCodecColor() {
        // -1 marks a missing color. When no encoder or format is found, nothing is stored and the
        // next call searches again.
        Integer color = preferences.getInt(PREF_CODEC_COLOR, -1);
        if (color == -1) {

            color = findCodecColor();
            if (color != null) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(PREF_CODEC_COLOR, color);
                editor.commit();

            }
        }
        return color;
    }

    @Nullable
    public String getCodecName() {
        // null marks a missing name; as with the color, a null result is not stored.
        String name = preferences.getString(PREF_CODEC_NAME, null);
        if (name == null) {

            name = findCodecName();
            if (name != null) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREF_CODEC_NAME, name);
                editor.commit();

            }
        }
        return name;
    }

    @Nullable
    private String findCodecName() {
        MediaCodecInfo codecInfo = getCodecInfo();
        return (codecInfo != null) ? codecInfo.getName() : null;
    }

    @Nullable
    private Integer findCodecColor() {
        MediaCodecInfo codecInfo = getCodecInfo();
        return (codecInfo != null) ? codecFinder.selectColorFormat(codecInfo) : null;
    }

    @Nullable
    public synchronized MediaCodecInfo getCodecInfo() {
        // Synchronized so that concurrent first callers share one lookup. A null result is not
        // cached, so every later call searches again until an encoder is found.
        if (cachedCodecInfo == null) {
            cachedCodecInfo = codecFinder.findBestEncoder();
        }
        return cachedCodecInfo;
    }
}
