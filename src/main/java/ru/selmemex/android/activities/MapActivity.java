package ru.selmemex.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import ru.selmemex.android.R;
import ru.selmemex.android.dialogs.DraradexQuitDialog;
import ru.selmemex.android.fragments.MapFragment;
import ru.selmemex.android.fragments.MiniCameraFragment;

/**
 * Map screen. A full-size map fragment sits under a mini camera overlay in the foreground
 * container.
 */
public class MapActivity extends SelmemexActivity
{

	/**
	 * Тэг фрагмента для карты.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";

	/**
	 * Тэг фрагмента для мини-камеры.
	 */
	private static final String MINI_CAMERA_FRAGMENT_TAG = "mini_camera";

	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);

		// Получение менеджера фрагментов
		// в рамках этой активити
		FragmentManager fm = getSupportFragmentManager();

		// Получение транзакции для проведения операций с фрагментами
		// в рамках этой активити
		FragmentTransaction transaction = fm.beginTransaction();

		// Включаем логотип
		logoView.setVisibility(View.VISIBLE);

		// Убираем кнопку во весь экран
		fullMapButton
				.setVisibility(View.GONE);

		// A re-created screen gets both fragments back from the fragment manager; only the
		// panel is given again to the restored map.
		MapFragment restored = (MapFragment) fm.findFragmentByTag(MAP_FRAGMENT_TAG);
		MapFragment mapFragment = restored != null ? restored : new MapFragment();

		// The panel is given to the fragment before the transaction adds it.
		mapFragment.setPanel(mapContainer);

		if (restored == null) {
			// Размещение фрагмента
			transaction.add(R.id.mapContainer, mapFragment, MAP_FRAGMENT_TAG);

			// Добавление мини-камеры
			MiniCameraFragment miniCameraFragment = new MiniCameraFragment();
			transaction.add(R.id.foregroundContainer, miniCameraFragment, MINI_CAMERA_FRAGMENT_TAG);
		}

		// Завершение работы с фрагментами в рамках активити
		transaction.commitAllowingStateLoss();

		// Увеличиваем яркость дисплея
		brightenScreen();
	}

	/**
	 * Static and shared by all instances. It is true only between onResume and onPause of the
	 * latest instance to call them.
	 */
	public static boolean isMapShown;


	@Override
	public void onResume()
	{
		super.onResume();
		DraradexQuitDialog.wasCancelledRecently();
		isMapShown = true;
	}



	@Override
	public void onPause()
	{
		super.onPause();
		isMapShown = false;
	}

	/**
	 * Прикосновение к экрану не обрабатывается.
	 *
	 * @return ДА или НЕТ.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{

		// Touches are not consumed. Unlike the camera screen, nothing here restores the display
		// brightness after brightenScreen.
		return false;
	}

}
