/*
 * Declares read access to the app's settings: typed getters for single options, plus generic
 * getters that take a key. AppSettings extends it with writes and the key constants. Nothing here
 * fixes how values are stored or which defaults apply, except where the caller passes a default
 * in.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface SettingsReader {

    int getSecondCamera();

    /**
     * Resolution is exposed as width and height ints and also as the string from getResolution,
     * while AppSettings.setResolution writes only a string.
     */
    int getResolutionWidth();

    int getResolutionHeight();

    float getVideoQuality();

    int getManuallyVideoBitrate();

    boolean isManuallyVideoQuality();

    int getVideoDuration();

    boolean isAudioNotificationsEnabled();

    boolean isRecordingEnabled();

    boolean isAdjustExposure();

    boolean isDisclaimerShown();

    boolean isPurchasedVersionShown();

    int getDirectoryDirLimit();

    int getBatteryMinLevel();

    SavePolicy getBatterySaveMode();

    boolean isDeleteOldVideos();

    boolean isAppCrashedLastTime();

    boolean isLeaveInBackground();

    boolean isBackgroundIndication();

    boolean hasAppLastRunTime();

    boolean isWarnAboutCameras();

    boolean isWarnAboutSigns();

    boolean isWarnAboutRecognizedSigns();

    int getWarningsVolume();

    boolean isLockMiniMapNorth();

    boolean isLockFullMapNorth();

    /**
     * The caller supplies the fallback value to use when the key holds nothing.
     */
    int getIntSetting(String key, int defValue);

    boolean isLogToFile();

    boolean isFloatPanelEnabled();

    boolean isAudioRecordEnabled();

    boolean isRotateVideo();

    String getLastArea();

    @Nullable
    String getDelayedSurveyEvent();

    boolean isPurchasedPremium();

    boolean isLoadPurchased();

    /**
     * Raw ArrayList, so the element type is unchecked for the caller.
     */
    ArrayList getSupportedResolutions();

    String getVideoSharingAccount();

    String getVideoSharingAccess();

    float getGValueToSaveVideo();

    String getAppVersion();

    String getSelmeMexLanguage();

    boolean isAlertPermissionWindow();

    SpeedSource getSpeedSource();

    String getVoice();

    int getMetaSignsDownloadedForRegion();

    int getNeuronDownloadedForRegion();

    Date getNeuronDownloadedDate();

    SpeedLimitMode getSpeedLimitMode();

    boolean isMiniMapEnabled();

    int getSpeedLimitCity();

    int getSpeedLimitHighway();

    int getAllowedSpeeding();

    boolean isVideoRendererText();

    boolean isVideoRendererSigns();

    int getBackgroundPanelX();

    int getBackgroundPanelY();

    int getVideoFps();

    String getFocus();

    boolean isRecognizerEnabled();

    boolean isAutoStartNotification();

    boolean isAutoStartOnBoot();

    boolean isAutoStartAny();

    boolean isAutoStart();

    boolean isStartInBackground();

    boolean isAutoStartDraradexEnabled();

    boolean isAutoOffDraradexEnabled();

    boolean isNeedChargeToStartDraradex();

    boolean isNeedChargeToOffDraradex();

    boolean isRunFullModeDraradex();

    int getDraradexStartAccuracy();

    int getDraradexOffAccuracy();

    int getDraradexStartBatteryLevel();

    boolean isOnlyLandscapeAutoStart();


    /**
     * Looks up an opt-out by the OptOutKey object, the same type that AppSettings.optOut takes.
     */
    boolean isOptedOut(OptOutKey key);

    /**
     * These generic getters take any preference key, such as the constants in AppSettings, except
     * getStringSetting, which reads the directory setting and takes the default for it.
     */
    String getStringSetting(String defValue);

    Date getDateSetting(String key);

    boolean getBooleanSetting(String key);

    /**
     * Returned as a Set, so the integers come back without order or duplicates.
     */
    Set<Integer> getIntSetSetting(String key);

    boolean isSetSetting(String key);

    String getServerUrl(String defaultUrl);

    int getMinDailyBrightness();

    int getMaxDailyBrightness();

    int getMinNightlyBrightness();

    int getMaxNightlyBrightness();

    boolean isSimulateGps();

    boolean isShowDebugInfo();

    String getResolution();

    boolean isFirstSecondCamera();

    int getFirstCamera();


    /**
     * Two-valued choice returned by getSpeedSource.
     */
    enum SpeedSource {
        DETERMINE_BY_GPS,
        FROM_PREFERENCES
    }
}
