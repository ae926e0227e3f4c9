/*
 * Finds an H.264 encoder on the device through MediaCodecList and picks the input color format to
 * feed it. create() returns a plain selector or one of two subclasses, chosen by device model and
 * API level; the subclasses change only the preferred codec names or the availability answer.
 * findBestEncoder() keeps the AVC encoders for which selectColorFormat() finds a supported format,
 * then lets preferredCodecs pick among them. Both preference collections are ordered sets, and
 * their iteration order is the preference order.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TargetApi(16)
public class AvcEncoderSelector {
    public final static String AVC_MIME = "video/avc";

    /**
     * Insertion order is the preference, so semi-planar is tried before planar in
     * selectColorFormat().
     */
    protected Set<Integer> colorFormats = new LinkedHashSet<Integer>(Arrays.asList(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
    ));
    /**
     * Empty by default, so findBestEncoder() falls back to the first suitable encoder in
     * MediaCodecList order.
     */
    protected Set<String> preferredCodecs = Collections.emptySet();

    protected AvcEncoderSelector() {}

    /**
     * Model names are compared ignoring case, some as whole names and some as substrings. Each
     * special case also requires an API level below 18, so newer systems always get the base
     * selector.
     */
    public static AvcEncoderSelector create() {
        final String deviceModel = DeviceInfo.getDeviceModel();
        if (deviceModel.equalsIgnoreCase("samsung gt-i9300") && isLegacyDevice()) {
            return new SamsungAvcSelector();
        }

        if (isLegacyDevice() && (
            deviceModel.equalsIgnoreCase("htc desire x")         ||
            deviceModel.equalsIgnoreCase("dns s4502m")           ||
            deviceModel.equalsIgnoreCase("dns s4502")            ||
            deviceModel.toLowerCase().indexOf("highscreen b") != -1  ||
            deviceModel.toLowerCase().indexOf("highscreen_b") != -1  ||
            deviceModel.toLowerCase().indexOf("dns s4003") != -1     ||
            deviceModel.equalsIgnoreCase("JYT JY-F1")       ||
            deviceModel.equalsIgnoreCase("Fly IQ4404")           ||
            deviceModel.equalsIgnoreCase("Device A500")          ||
            deviceModel.equalsIgnoreCase("Device Golf")          ||
            deviceModel.equalsIgnoreCase("samsung SM-T211")      ||
            deviceModel.equalsIgnoreCase("Fly IQ449")            ||
            deviceModel.equalsIgnoreCase("Fly IQ445")            ||
            deviceModel.equalsIgnoreCase("android NVTAB 7.0 3G") ||
            deviceModel.equalsIgnoreCase("ALCATEL ONE TOUCH 6033X")  ||
            deviceModel.equalsIgnoreCase("Fly IQ431")
        )) {
            return new LegacyAvcSelector();
        }

        return new AvcEncoderSelector();
    }

    /**
     * Scans every codec by index and skips decoders. An encoder is added once for each supported
     * type equal to the AVC MIME type ignoring case. Returns an empty list when none match.
     */
    public List<MediaCodecInfo> findAvcEncoders() {
        List<MediaCodecInfo> avcEncoders = new ArrayList<>();

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(AVC_MIME)) {
                    avcEncoders.add(codecInfo);
                }
            }
        }

        return avcEncoders;
    }

    /**
     * Returns null when no AVC encoder has a usable color format. Otherwise the first name in
     * preferredCodecs order that matches a suitable encoder wins; failing that, the first suitable
     * encoder in scan order.
     */
    @Nullable
    public MediaCodecInfo findBestEncoder() {
        List<MediaCodecInfo> suitableEncoders = new ArrayList<>();
        for (MediaCodecInfo avcEncoder : findAvcEncoders()) {
            if (selectColorFormat(avcEncoder) != null) {
                suitableEncoders.add(avcEncoder);
            }
        }

        if (suitableEncoders.size() > 0) {
            for (String preferredCodec : preferredCodecs) {
                for (MediaCodecInfo encoder : suitableEncoders) {
                    if (encoder.getName().equalsIgnoreCase(preferredCodec)) {
                        return encoder;
                    }
                }
            }
            return suitableEncoders.get(0);
        }

        return null;
    }

    /**
     * The result follows colorFormats order, not the codec's: a codec listing planar then
     * semi-planar gets semi-planar. An IllegalArgumentException from the capabilities lookup is
     * logged and treated like no match, so the result is null.
     */
    public Integer selectColorFormat(@NotNull MediaCodecInfo codecInfo) {
        List<Integer> codecColorFormats = new ArrayList<>();
        try {
            int[] capabilities = codecInfo.getCapabilitiesForType(AVC_MIME).colorFormats;
            for (int capability : capabilities) {
                if (colorFormats.contains(capability)) {
                    codecColorFormats.add(capability);
                }
            }
        } catch (IllegalArgumentException exception) {
            Crashlytics.logException(exception);
            exception.printStackTrace();
        }

        if (codecColorFormats.size() > 0) {
            for (Integer colorFormat : colorFormats) {
                if (codecColorFormats.contains(colorFormat)) {
                    return colorFormat;
                }
            }
        }

        return null;
    }

    public boolean hasEncoder() {
        return findBestEncoder() != null;
    }

    /**
     * Runs a full codec scan on every call unless a subclass overrides it.
     */
    public boolean isAvailable() {
        return hasEncoder();
    }

    private static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < 18;
    }
}
