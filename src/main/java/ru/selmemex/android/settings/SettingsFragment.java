/*
 * Shows and edits the app's preferences from the screen defined in R.xml.preferences. onCreate
 * attaches click handlers that launch a directory browser or a Google account chooser, and a range
 * check for numeric fields. onActivityResult stores the chosen directory or account and may offer
 * to move existing recordings. Each onResume refills the voice and camera lists from the database
 * and the device. It also registers a shared-preferences listener for summaries and enabled
 * states, which onPause removes. onStop asks the platform backup service to back up the changed
 * data.
 */
package ru.selmemex.android.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.fragment.provided.RoboPreferenceFragment;

import ru.selmemex.android.R;
import ru.selmemex.android.activities.FileBrowserActivity;
import ru.selmemex.android.activities.ShopActivity;
import ru.selmemex.android.model.api.Voice;

import unnamed.NotificationRegistry;
import unnamed.TrialVoicesManager;
import unnamed.OverlayPermissionHelper;
import unnamed.BackgroundJobHelperImpl;
import unnamed.DirectoryHelper;
import unnamed.LocalFormatter;
import unnamed.ErrorDialogHelper;
import unnamed.StorageHelper;
import unnamed.DownloadVoiceJob;
import unnamed.SelmemexOrmHelper;
import unnamed.AppSettings;
import unnamed.SettingsReader;
import unnamed.SettingsPreferences;
import unnamed.PreferenceScreenSetup;
import unnamed.SettingsSnapshot;
import unnamed.SettingsReaderImpl;
import unnamed.SettingsPreferenceListener;
import unnamed.Logger;

/**
 * A preference fragment whose injected helpers are filled by RoboGuice. The fragment also calls
 * injectMembers itself before it reads them in onActivityResult and onResume.
 */
public class SettingsFragment extends RoboPreferenceFragment
{
    /**
     * Запрос на выбор директории
     */
    private static final int requestSelectDirectory = 0;
    /**
     * Запрос на выбор аккаунта Google
     */
    public static final int requestChooseAccount = 1;
    /**
     * Supplies the recording root directory, read before and after a new directory is saved to
     * decide whether files need moving.
     */
    @Inject
    private StorageHelper storagePaths;
    @Inject
    private LocalFormatter localFormatter;
    @Inject
    private SelmemexOrmHelper voiceRepository;
    @Inject
    private AppSettings appSettings;
    @Inject
    private BackgroundJobHelperImpl jobManager;
    /**
     * Registered in onResume and unregistered and set to null in onPause, so it only receives
     * changes while the screen is in front.
     */
    private SettingsPreferenceListener changeListener;
    /**
     * May stay null if the fragment was created without arguments and setSettingsState was never
     * called; onResume checks for that before using debug mode.
     */
    private SettingsSnapshot settingsState;
    private static final String TAG = "SettingsFragment";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The preference tree must be inflated before any findPreference call below, or they would
        // all return null.
        addPreferencesFromResource(R.xml.preferences);

        // settingsState is read back from the arguments newInstance wrote, so a fragment that the
        // system recreates has it too.
        if (getArguments() != null)
        {
            settingsState = new SettingsSnapshot(getArguments());
        }

        Preference selectDirectory = findPreference("pref_directory");
        // Clicking the directory item opens the file browser activity in directory-select mode;
        // its answer arrives in onActivityResult under requestSelectDirectory.
        selectDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                SettingsReaderImpl settings = new SettingsReaderImpl(getActivity());

                Intent fileBrowser = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
                        null, getActivity(), FileBrowserActivity.class);
                fileBrowser.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", settings.getStringSetting("/"));
                // Passes false for the showCannotRead extra, so the browser is told not to list
                // folders it cannot read.
                fileBrowser.putExtra("ua.com.vassiliev.androidfilebrowser.showCannotRead", false);
                startActivityForResult(fileBrowser, requestSelectDirectory);
                return true;
            }
        });

        Preference videoSharingAccount = findPreference("pref_videoSharingAccount");
        videoSharingAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ErrorDialogHelper errorHelper = new ErrorDialogHelper(getActivity());
                // If checkPlayServices fails, the click still counts as handled, but no chooser is
                // started.
                if (!errorHelper.checkPlayServices())
                {
                    return true;
                }

                SettingsReaderImpl settings = new SettingsReaderImpl(getActivity());

                // The credential is built with only the YouTube upload scope and the saved account
                // preselected, so the chooser opens on the current choice.
                GoogleAccountCredential credential = GoogleAccountCredential
                        .usingOAuth2(
                                getActivity(), Collections.singleton("https://www.googleapis.com/auth/youtube.upload"));
                credential.setSelectedAccountName(settings.getVideoSharingAccount());
                Intent chooseAccountIntent = credential.newChooseAccountIntent();

                startActivityForResult(chooseAccountIntent, requestChooseAccount);
                return true;
            }
        });

        final Preference videoDurationPref = findPreference("pref_videoDuration");
        final Preference directoryDirLimitPref = findPreference("pref_directoryDirLimit");
        final Preference speedLimitCityPref = findPreference("pref_speedLimitCity");
        final Preference speedLimitHighwayPref = findPreference("pref_speedLimitHighway");
        final Preference allowedSpeedingPref = findPreference("pref_allowedSpeeding");
        final Preference minDailyBrightnessPref = findPreference("pref_minDailyBrightness");
        final Preference maxDailyBrightnessPref = findPreference("pref_maxDailyBrightness");
        final Preference minNightlyBrightnessPref = findPreference("pref_minNightlyBrightness");
        final Preference maxNightlyBrightnessPref = findPreference("pref_maxNightlyBrightness");

        // One listener serves all nine numeric fields and picks the allowed range by comparing the
        // changed preference with the references captured above. Returning false rejects the edit,
        // so the stored value stays as it was.
        Preference.OnPreferenceChangeListener onIntegerPreferenceChange = new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean isValid = false;
                int value;
                String message = getString(R.string.pref_invalidValue);
                try
                {
                    // The value arrives as text; anything that is not an integer, such as "abc" or
                    // an empty string, is rejected with the generic invalid-value toast.
                    value = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e)
                {
                    Toast.makeText(getActivity(), message,
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                // Video length must lie in 10..600. For 5 the check fails and the message becomes
                // the minimum-limit text; for 700 it becomes the maximum-limit text; 10 and 600
                // pass.
                if (preference.equals(videoDurationPref))
                {
                    isValid = value >= 10 && value <= 600;
                    if (value < 10)
                        message = getString(R.string.pref_videoDurationMinLimit);
                    if (value > 600)
                        message = getString(R.string.pref_videoDurationMaxLimit);
                }
                // Only a lower bound applies here: 50 passes and 49 is rejected, with no upper
                // limit.
                if (preference.equals(directoryDirLimitPref))
                {
                    isValid = value >= 50;
                    message = getString(R.string.pref_directoryDirLimitMaxLimit);
                }

                if (preference.equals(speedLimitCityPref))
                {
                    isValid = value >= 10 && value <= 300;
                    message = getString(R.string.pref_speedLimitRegion);
                }

                if (preference.equals(speedLimitHighwayPref))
                {
                    isValid = value >= 10 && value <= 300;
                    message = getString(R.string.pref_speedLimitRegion);
                }

                // Unlike the speed limits, the allowed speeding margin may be 0, so the range is
                // 0..300.
                if (preference.equals(allowedSpeedingPref))
                {
                    isValid = value >= 0 && value <= 300;
                    message = getString(R.string.pref_allowedSpeedingRegion);
                }

                // All four brightness fields share the range 10..150 and one message; min and max
                // are not compared with each other.
                if (preference.equals(minDailyBrightnessPref))
                {
                    isValid = value >= 10 && value <= 150;
                    message = getString(R.string.pref_brightnessRegion);
                }

                if (preference.equals(maxDailyBrightnessPref))
                {
                    isValid = value >= 10 && value <= 150;
                    message = getString(R.string.pref_brightnessRegion);
                }

                if (preference.equals(minNightlyBrightnessPref))
                {
                    isValid = value >= 10 && value <= 150;
                    message = getString(R.string.pref_brightnessRegion);
                }

                if (preference.equals(maxNightlyBrightnessPref))
                {
                    isValid = value >= 10 && value <= 150;
                    message = getString(R.string.pref_brightnessRegion);
                }

                // The message shown is the one chosen by the matching branch, or the generic text
                // if no branch matched.
                if (!isValid)
                {
                    Toast.makeText(getActivity(), message,
                            Toast.LENGTH_LONG).show();
                }

                return isValid;
            }

        };

        // The listener is attached only to these nine preferences, so every call it gets matches
        // one of the branches above.
        videoDurationPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        directoryDirLimitPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        speedLimitCityPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        speedLimitHighwayPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);

        minDailyBrightnessPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        maxDailyBrightnessPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        minNightlyBrightnessPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        maxNightlyBrightnessPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
        allowedSpeedingPref.setOnPreferenceChangeListener(onIntegerPreferenceChange);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Обработка выбора директории
        if (requestCode == requestSelectDirectory)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Members are injected again here so storagePaths is set before it is read,
                // without relying on onResume having run first.
                RoboGuice.getInjector(getActivity()).injectMembers(this);
                SharedPreferences appPrefs = getPreferenceManager().getSharedPreferences();
                // oldDir is read before the commit and newDir after it, so comparing them shows
                // whether the saved directory changed the root path.
                final String oldDir = storagePaths.getRootDir();
                SharedPreferences.Editor editor = appPrefs.edit();
                // The browser returns the chosen path in the directoryPathRet extra, and it is
                // stored under pref_directory.
                editor.putString("pref_directory", data.getExtras().getString("ua.com.vassiliev.androidfilebrowser.directoryPathRet"));
                editor.commit();
                //Предлагаем "перенести" старые записи
                final String newDir = storagePaths.getRootDir();
                // If the root did not change, for example because the same folder was picked
                // again, no dialog is shown.
                if (!oldDir.equals(newDir))
                {
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                    ab.setMessage(R.string.alsoMoveFiles);
                    ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Moving videos and thumbnails can take long, so it runs off the UI
                            // thread. The two folders are moved one after the other; a failed move
                            // is told to the user.
                            final Context context = getActivity().getApplicationContext();
                            // The task returns the IOException instead of throwing it, so the
                            // failure is passed from the background thread to onPostExecute on the
                            // UI thread.
                            new AsyncTask<Void, Void, IOException>()
                            {
                                @Override
                                protected IOException doInBackground(Void... params)
                                {
                                    try
                                    {
                                        //Перемещаем видео и миниатюры
                                        DirectoryHelper.moveDirectoryContents(oldDir + File.separator + "videos",
                                                newDir + File.separator + "videos");
                                        // If moving videos throws, this line is skipped and
                                        // thumbnails stay in the old folder.
                                        DirectoryHelper.moveDirectoryContents(oldDir + File.separator + "thumbs",
                                                newDir + File.separator + "thumbs");
                                    } catch (IOException e)
                                    {
                                        return e;
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(IOException error)
                                {
                                    // A null result means both moves finished; nothing is shown on
                                    // success.
                                    if (error != null)
                                    {
                                        Toast.makeText(context, R.string.moveFilesFailed, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();
                        }
                    });
                    // Choosing "no" just closes the dialog; the new directory stays saved and the
                    // old files stay where they were.
                    ab.setNegativeButton(R.string.no, null);
                    ab.show();
                }
            }
        } else if (requestCode == requestChooseAccount)
        {
            // Receiving a result from the AccountPicker
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
            {
                // The name is read from the standard account-manager key; results that are
                // cancelled or have no extras or no name leave the saved account unchanged.
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null)
                {
                    SharedPreferences appPrefs = getPreferenceManager().getSharedPreferences();
                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putString("pref_videoSharingAccount", accountName);
                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onResume()
    {
        // Injection is repeated on every resume, so the helpers used below are set even when
        // onResume runs again after onPause.
        Logger.getInstance().info(TAG, "onResume");
        super.onResume();

        RoboGuice.getInjector(getActivity()).injectMembers(this);

        // Fills the screen from the current settingsState, which may be null here.
        PreferenceScreenSetup screenSetup = new PreferenceScreenSetup(getActivity(), getPreferenceManager(), settingsState);
        screenSetup.populate();


        final ListPreference voicePref = (ListPreference) findPreference("pref_voice");
        //Загружаем все доступные голосовые файлы по SKU
        List<Voice> voices = voiceRepository.getVoiceDao().findVoicesBy(appSettings);

        // Entries and values are built as two parallel lists, so that item i of one matches item i
        // of the other.
        ArrayList<CharSequence> voiceList = new ArrayList<>();
        ArrayList<CharSequence> valueList = new ArrayList<>();

        // The first item is the "disabled" choice with an empty value; the voice listener below
        // accepts that empty value without any purchase check.
        voiceList.add(getString(R.string.pref_voiceWarning_entries_disabled));
        valueList.add("");

        for (Voice v : voices)
        {
            voiceList.add(v.getLocalName());
            // Each voice is stored by its SKU as text and shown by its local name.
            valueList.add(String.valueOf(v.getSku()));

        }

        voicePref.setEntries(voiceList.toArray(new CharSequence[voiceList.size()]));
        voicePref.setEntryValues(valueList.toArray(new CharSequence[valueList.size()]));
        // Selects the list item whose value equals the saved voice.
        voicePref.setValue(appSettings.getVoice());

        final ListPreference firstCamera = (ListPreference) findPreference("pref_firstCamera");
        ArrayList<CharSequence> cameraList = new ArrayList<CharSequence>();
        ArrayList<CharSequence> cameraValueList = new ArrayList<CharSequence>();
        // Item 0 is the default choice with value "0", so camera i from the system gets value i +
        // 1.
        cameraList.add(getString(R.string.default_choice));
        cameraValueList.add(Integer.toString(0));

        // Each camera is labelled only as back or front from its facing. On a device with a back
        // camera 0 and a front camera 1, the entries are default, back, front.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                cameraList.add(getString(R.string.back));
            } else
            {
                cameraList.add(getString(R.string.front));
            }
        }

        // With two cameras this adds "1" and "2", giving values "0", "1", "2" in step with the
        // three entries.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            cameraValueList.add(Integer.toString(i + 1));
        }

        firstCamera.setEntries(cameraList.toArray(new CharSequence[cameraList.size()]));
        firstCamera.setEntryValues(cameraValueList.toArray(new CharSequence[cameraValueList.size()]));
        // setValueIndex takes a list position; because item k holds the value k, the saved number
        // picks both the entry and the value.
        firstCamera.setValueIndex(appSettings.getFirstCamera());

        // Builds the second-camera list the same way as the first, so both lists offer the same
        // choices.
        final ListPreference secondCamera = (ListPreference) findPreference("pref_secondCamera");
        ArrayList<CharSequence> secondCameraList = new ArrayList<CharSequence>();
        ArrayList<CharSequence> secondCameraValueList = new ArrayList<CharSequence>();
        secondCameraList.add(getString(R.string.default_choice));
        secondCameraValueList.add(Integer.toString(0));

        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                secondCameraList.add(getString(R.string.back));
            } else
            {
                secondCameraList.add(getString(R.string.front));
            }
        }

        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            secondCameraValueList.add(Integer.toString(i + 1));
        }

        secondCamera.setEntries(secondCameraList.toArray(new CharSequence[secondCameraList.size()]));
        secondCamera.setEntryValues(secondCameraValueList.toArray(new CharSequence[secondCameraValueList.size()]));
        secondCamera.setValueIndex(appSettings.getSecondCamera());

        /**Подписываемся на обновления настроек для обновления отображаемых значений*/
        changeListener = new SettingsPreferenceListener(getActivity(), getPreferenceManager(), voiceRepository, localFormatter);
        // Registered on the same shared preferences that onPause unregisters from; the field is
        // replaced on each resume.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);

        // Summaries and enabled states are refreshed once now, since the listener only reacts to
        // later changes.
        changeListener.updateSummaries();
        changeListener.updateEnabledStates();

        // The GPS simulation item is removed only when a state exists and is not in debug mode;
        // with a null state it stays.
        if (settingsState != null && !settingsState.isDebugMode())
        {
            PreferenceScreen develop = (PreferenceScreen) findPreference(getString(R.string.pref_debug_category));
            Preference simulateGps = findPreference("pref_simulateGps");
            if (develop != null && simulateGps != null)
            {
                develop.removePreference(simulateGps);
            }
        }

        /**
         * Если ограничения скорости определяются по GPS,
         * ручные настройки блокируем
         */
        if (appSettings.getSpeedSource() == SettingsReader.SpeedSource.DETERMINE_BY_GPS)
        {
            // This sets the starting state from the saved speed source; the listener below keeps
            // it in step when the source changes while the screen is open.
            Preference speedLimitCity = findPreference("pref_speedLimitCity");
            speedLimitCity.setEnabled(false);
            Preference speedLimitHighway = findPreference("pref_speedLimitHighway");
            speedLimitHighway.setEnabled(false);
            Preference allowedSpeeding = findPreference("pref_allowedSpeeding");
            allowedSpeeding.setEnabled(false);
        }


        // setOnPreferenceChangeListener replaces the previous listener, so attaching again on each
        // resume does not add duplicates.
        Preference speedLimitRulesSource = findPreference("pref_speedLimitRulesSource");
        if (speedLimitRulesSource != null)
        {
            speedLimitRulesSource.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Preference speedLimitCity = findPreference("pref_speedLimitCity");
                            Preference speedLimitHighway = findPreference("pref_speedLimitHighway");
                            Preference allowedSpeeding = findPreference("pref_allowedSpeeding");
                            // Only the value "ByGps" disables manual speed limits; any other
                            // source enables all three.
                            if ("ByGps".equals(newValue))
                            {
                                speedLimitCity.setEnabled(false);
                                speedLimitHighway.setEnabled(false);
                                allowedSpeeding.setEnabled(false);
                            } else
                            {
                                speedLimitCity.setEnabled(true);
                                speedLimitHighway.setEnabled(true);
                                allowedSpeeding.setEnabled(true);
                            }
                            return true;
                        }
                    }
            );
        }

        // Turning sign warnings off disables the speed limits and all the voice and sign options;
        // turning them on enables all seven again.
        Preference warnAboutSigns = findPreference("pref_warnAboutSigns");
        if (warnAboutSigns != null)
        {
            warnAboutSigns.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Preference speedLimitCity = findPreference("pref_speedLimitCity");
                            Preference speedLimitHighway = findPreference("pref_speedLimitHighway");
                            Preference allowedSpeeding = findPreference("pref_allowedSpeeding");

                            Preference warnAboutRecognizedSigns = findPreference("pref_warnAboutRecognizedSigns");
                            Preference speedLimitMode = findPreference("pref_speedLimitMode");
                            Preference voice = findPreference("pref_voice");
                            Preference speedLimitRulesSource = findPreference("pref_speedLimitRulesSource");


                            // newValue is a Boolean here, as the cast shows this preference stores
                            // one.
                            if (!(Boolean) newValue)
                            {
                                speedLimitCity.setEnabled(false);
                                speedLimitHighway.setEnabled(false);
                                allowedSpeeding.setEnabled(false);

                                voice.setEnabled(false);
                                speedLimitMode.setEnabled(false);
                                warnAboutRecognizedSigns.setEnabled(false);
                                speedLimitRulesSource.setEnabled(false);
                            } else
                            {
                                speedLimitCity.setEnabled(true);
                                speedLimitHighway.setEnabled(true);
                                allowedSpeeding.setEnabled(true);

                                warnAboutRecognizedSigns.setEnabled(true);
                                voice.setEnabled(true);
                                speedLimitMode.setEnabled(true);
                                speedLimitRulesSource.setEnabled(true);
                            }
                            return true;
                        }
                    }
            );
        }

        // Enabling the floating panel checks overlay permission only on Android 6.0 (API 23) and
        // later; turning it off needs no check.
        Preference enableFloatPanel = findPreference("pref_enableFloatPanel");
        if (enableFloatPanel != null)
        {
            enableFloatPanel.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            Preference systemAlertPreference =
                                    findPreference("pref_showAlertPermissionWindow");

                            if ((Boolean) newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                SettingsPreferences preferences = new SettingsPreferences(getContext());
                                OverlayPermissionHelper helper = new OverlayPermissionHelper(
                                        getContext(),
                                        preferences
                                );
                                helper.checkOverlayPermission();
                            }
                            // The change is always accepted, whether or not the permission check
                            // passes.
                            return true;
                        }
                    }
            );
        }

        /**
         * Установка голоса
         */
        Preference voice = findPreference("pref_voice");
        if (voice != null)
        {
            voice.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {

                            //Если голос отключен, не проверяем платное
                            if (newValue.equals(""))
                            {
                                return true;
                            }
                            // The trial provider is looked up from the registry and may be
                            // missing; activeTrial is false in that case.
                            NotificationRegistry registry = new NotificationRegistry(getActivity());
                            TrialVoicesManager trialVoices = (TrialVoicesManager) registry.findProvider(TrialVoicesManager.class);

                            boolean activeTrial = trialVoices != null && trialVoices.isAvailable() && !trialVoices.isTrialExpired();

                            String sku = String.valueOf(newValue);
                            // A voice may be downloaded if premium was bought, if isSetSetting
                            // returns true for that SKU, or if a trial is present, available and
                            // not expired.
                            if (appSettings.isPurchasedPremium() || appSettings.isSetSetting(sku) || activeTrial)
                            {
                                // The voice record is found by the same SKU that serves as the
                                // list value, and its download is queued on the job manager.
                                Voice langPack = voiceRepository.getVoiceDao().findBySku(sku);
                                DownloadVoiceJob downloadTask = new DownloadVoiceJob(langPack);
                                jobManager.addJob(downloadTask);
                            } else
                            {
                                // Otherwise a dialog offers the shop on its negative button; its
                                // positive button, labelled cancel, only closes it.
                                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                                ab.setMessage(getActivity().getString(R.string.voiceDialogAlert))
                                        .setPositiveButton(R.string.cancel, null)
                                        .setNegativeButton(R.string.shop, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Intent shopActivity = new Intent(getActivity(), ShopActivity.class);
                                                startActivity(shopActivity);
                                            }
                                        });
                                AlertDialog alert = ab.create();
                                alert.show();
                            }

                            // Both branches return true, so the chosen SKU is saved whether the
                            // download was queued or the shop dialog was shown.
                            return true;
                        }
                    }
            );
        }
    }

    @Override
    public void onPause()
    {
        Logger.getInstance().info(TAG, "onPause");
        super.onPause();

        //Убираем подписки
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        // Set to null so that the next onResume builds and registers a fresh listener.
        changeListener = null;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Called on every stop, so the backup service is asked to schedule a backup after the user
        // leaves the screen.
        new BackupManager(getActivity()).dataChanged();
    }

    /**
     * Настройка фрагмента в зависимости от параметров
     *  @param snapshot
     *
     */
    public void setSettingsState(SettingsSnapshot snapshot)
    {
        // Sets the state directly; onCreate replaces it with a copy read from the arguments
        // whenever arguments exist.
        this.settingsState = snapshot;
    }

    /**
     * Фабрика для создания нового фрагмента
     *
     * @param snapshot Состояние приложения
     * @return Новый фрагмент
     */
    public static SettingsFragment newInstance(SettingsSnapshot snapshot)
    {
        // Use this factory rather than the constructor so the state is kept in the arguments and
        // survives the system recreating the fragment.
        SettingsFragment fragment = new SettingsFragment();

        Bundle bundle = new Bundle();
        snapshot.writeToBundle(bundle);
        fragment.setArguments(bundle);
        // Setting the state directly as well means it is present even before onCreate reads the
        // bundle back.
        fragment.setSettingsState(snapshot);

        return fragment;
    }
}
