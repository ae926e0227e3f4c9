package ru.selmemex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import ru.selmemex.android.R;
import ru.selmemex.android.fragments.MiniMapFragment;
import ru.selmemex.android.helper.SystemHelper;

import unnamed.CameraActionListener;
import unnamed.Logger;
import unnamed.SaveEventListener;

/**
 * Camera screen. Each resume attaches the recorder and optionally adds a mini map. Each pause
 * removes the mini map and detaches the recorder.
 */
public class CameraActivity
        extends SelmemexActivity
        implements CameraActionListener {

    /**
     * Тэг мини-карты.
     */
    private static final String MINI_MAP_TAG = "mini_map";

    @Override
    public void onCreate(
                final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Активити возвращается на передний план.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Логотип.
        logoView
                .setVisibility(View.GONE);

        FragmentManager fragmentManager =
                getSupportFragmentManager();

        // The mini map needs both device support and the user setting. When it is shown, the
        // full-map button is hidden because the mini map replaces it.
        if (SystemHelper.canShowMiniMap(this)
                && settings.isMiniMapEnabled()) {

            MiniMapFragment fragment =
                    new MiniMapFragment();

            FragmentTransaction transaction =
                    fragmentManager
                            .beginTransaction();

            transaction
                    .add(
                            R.id.foregroundContainer,
                            fragment,
                            MINI_MAP_TAG);

            // State may already be saved at this point. Losing this transaction is acceptable
            // because the fragment is added again on every resume.
            transaction
                    .commitAllowingStateLoss();

            // Не показываем кнопку карты во весь экран.
            fullMapButton
                    .setVisibility(View.GONE);

        } else {

            // Без мини-карты делаем кнопку видимой.
            fullMapButton.setVisibility(View.VISIBLE);

        }

        // Подключаемся к камере.
        connectToCamera();

        // Увеличиваем яркость дисплея.
        brightenScreen();

        // Запускаем условное восстановление яркости дисплея.
        restoreBrightnessDelayed();
    }

    /**
     * Активити уходит с переднего плана.
     */
    @Override
    public void onPause() {

        super.onPause();

        FragmentManager fragmentManager =
                getSupportFragmentManager();

        Fragment miniMapFragment =
                fragmentManager.findFragmentByTag(MINI_MAP_TAG);

        // This is null when onResume did not add the mini map. Removing it here keeps the next
        // resume from adding a second fragment under the same tag.
        if (null != miniMapFragment) {

            FragmentTransaction transaction =
                    fragmentManager
                            .beginTransaction();

            transaction.remove(miniMapFragment);

            transaction.commitAllowingStateLoss();
        }

        // Отключаемся от камеры.
        disconnectFromCamera();
    }

    private static final String TAG =
            "CameraActivity";

    /**
     * Подключение к сервису камеры, если камера доступна.
     */
    private void connectToCamera() {

        // With no camera, only a log line is written, and recording does not auto-start.
        if (cameraSettingsController.isCameraOpen()) {

            recorder.stop();

            recorder.attachPreview(this, backgroundContainer);

            recorder.start();

            // Auto-start happens only after connect, so recording begins on an attached recorder.
            if (settings.isRecordingEnabled()) {
                startRecording();
            }

        } else {

            final Logger logger =
                    Logger.getInstance();

            logger.info(
                    TAG,
                    "Can't bind to CameraService "
                            + "because camera is not available");
        }
    }

    /**
     * Отключение от сервиса камеры.
     */
    private void disconnectFromCamera() {

        // This runs on every pause, including when onResume skipped attaching because the camera
        // was unavailable.
        recorder.detachPreview(backgroundContainer);
        recorder.stop();
    }

    /**
     * Добавить в избранное.
     */
    @Override
    public void markVideoAsFavorite(
            final View view) {
        // Сохраняем, только если экран недавно был активен
        // или настройка выключена.
        if (System.currentTimeMillis()
                - lastUserActivityTime
                < brightnessDelay
                || !settings.isChangeBrightness()) {


            // For example, with brightnessDelay 5000 ms, the last activity 6000 ms ago and
            // wake-on-first-tap on, this tap only brightens the screen and nothing is saved.
            eventBus
                    .post(new SaveEventListener.SaveEvent(
                                    SaveEventListener.SaveEvent.SaveMethod.SAVE_AS_FAVORITE));
        }


        // Увеличиваем яркость дисплея.
        brightenScreen();

        // Запускаем условное восстановление яркости дисплея.
        restoreBrightnessDelayed();
    }

    /**
     * Переключение на карту.
     */
    @Override
    public void switchToMap() {

        startActivity(
                new Intent(
                        this,
                        MapActivity.class));

        // Finishing keeps the camera screen off the back stack. Its onPause then detaches the
        // recorder.
        finish();
    }

    /**
     * Событие на нажатие клавиши или на прикосновение к экрану
     * устройства.
     *
     * @param event Информация о событии.
     * @return Обработка завершена?
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Увеличить яркость дисплея и запустить ее отложенное
        // восстановление
        brightenScreen();
        restoreBrightnessDelayed();

        // Touches are not consumed. They only brighten the screen and schedule restoring its
        // brightness.
        return false;
    }

    /**
     * Открывает карту во весь экран.
     * @param view panel
     */
    @Override
    public void onFullMap(View view) {
        switchToMap();
    }
}
