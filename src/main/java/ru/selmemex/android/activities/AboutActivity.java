/*
 * Shows the About screen as a list of five two-line rows and routes each tap by row position to
 * another activity, to app sharing, or to nothing. onCreate builds one map per row and adds it to
 * listItems at the index given by the matching ITEM_ constant. A SimpleAdapter then shows those
 * maps, and onListItemClick switches on the same constants, so the adding order and the constant
 * values must stay in step. The version row's subtitle comes from the injected buildInfo. The
 * action bar's up button closes the screen.
 */
package ru.selmemex.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.selmemex.android.R;

import unnamed.DeviceInfo;
import unnamed.ShareHelper;

public class AboutActivity
        extends RoboBindToServiceListActivity {

    /**
     * Карточка FAQ.
     */
    private static final int ITEM_FAQ = 0;

    /**
     * Карточка Правовая информация.
     */
    private static final int ITEM_LEGAL = 1;

    /**
     * Карточка История изменений.
     */
    private static final int ITEM_CHANGE_LOG = 2;

    /**
     * Карточка Поделиться.
     */
    private static final int ITEM_SHARE = 3;

    /**
     * Карточка Версия.
     */
    private static final int ITEM_VERSION = 4;

    /**
     * Строка 1.
     */
    public static final String KEY_LINE1 = "line1";

    /**
     * Строка 2.
     */
    public static final String KEY_LINE2 = "line2";

    /**
     * Объект для отображения данных о текущей версии.
     */
    @Inject
    private DeviceInfo buildInfo;

    /**
     * Список строк в меню.
     */
    private List<HashMap<String, String>> listItems =
            new ArrayList<HashMap<String, String>>();

    /**
     * Событие создания интерфейса.
     *
     * @param savedInstanceState Параметры для восстановления состояния.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Кнопка навигации.
        final ActionBar actionBar = getActionBar();
        // getActionBar returns null when the window has no action bar, so the up arrow is only
        // enabled when one exists; its tap arrives in onOptionsItemSelected as android.R.id.home.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each row is a map with the title under KEY_LINE1 and the subtitle under KEY_LINE2, the
        // two keys the adapter below reads.
        final HashMap<String, String> faq = new HashMap<String, String>();
        faq.put(KEY_LINE1, getString(R.string.faq));
        faq.put(KEY_LINE2, getString(R.string.faq_description));

        final HashMap<String, String> legal = new HashMap<String, String>();
        legal.put(KEY_LINE1, getString(R.string.legal));
        legal.put(KEY_LINE2, getString(R.string.legal_description));

        final HashMap<String, String> changeLog = new HashMap<String, String>();
        changeLog.put(KEY_LINE1, getString(R.string.change_log));
        changeLog.put(KEY_LINE2, getString(R.string.change_log_description));

        final HashMap<String, String> share = new HashMap<String, String>();
        share.put(KEY_LINE1, getString(R.string.share));
        share.put(KEY_LINE2, getString(R.string.share_description));

        final HashMap<String, String> version = new HashMap<String, String>();
        version.put(KEY_LINE1, getString(R.string.version));
        // Unlike the other rows, this subtitle is not a string resource but the version text
        // returned by buildInfo.
        version.put(KEY_LINE2, buildInfo.getAppVersion());

        // ИД строки списка должны совпадать с ИД кнопок.
        listItems.add(ITEM_FAQ, faq);
        // add(index, element) inserts at that index, so these calls must stay in ascending
        // constant order: with one row present, ITEM_LEGAL = 1 appends at the end, while an index
        // above the current size would throw IndexOutOfBoundsException.
        listItems.add(ITEM_LEGAL, legal);
        listItems.add(ITEM_CHANGE_LOG, changeLog);
        listItems.add(ITEM_SHARE, share);
        listItems.add(ITEM_VERSION, version);

        // For each map, the adapter puts the KEY_LINE1 value into android.R.id.text1 and the
        // KEY_LINE2 value into android.R.id.text2 of two_line_list_item.
        setListAdapter(
                new SimpleAdapter(
                        this,
                        listItems,
                        R.layout.two_line_list_item,
                        new String[] {
                                KEY_LINE1,
                                KEY_LINE2
                        },
                        new int[] {
                                android.R.id.text1,
                                android.R.id.text2
                        }
                ));

        setContentView(R.layout.about_activity);
    }

    /**
     * Обработчик нажатия на кнопку ActionBar.
     *
     * @param item Кнопка ActionBar.
     * @return Обработка завершена?
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result;

        // Only the home (up) item is handled here; any other item goes to the parent so its menu
        // handling still runs.
        switch (item.getItemId()) {

            case android.R.id.home:

                // Кнопка "Назад" в ActionBar.
                finish();

                result = true;

                break;

            default:

                // Передаем реализации родительского класса.
                result = super.onOptionsItemSelected(item);

                break;

        }

        return result;
    }

    /**
     * Обработчик событий нажатия на пункты меню.
     *
     * @param listView Список.
     * @param view     View, на которой произошло нажатие.
     * @param position Позиция View в списке.
     * @param id       ИД.
     */
    @Override
    public void onListItemClick(
            final ListView listView,
            final View view,
            final int position,
            final long id) {

        // position is the row index, which equals the ITEM_ constant the row was added under, e.g.
        // a tap on the fourth row gives 3 = ITEM_SHARE and shares the app instead of opening an
        // activity.
        switch (position) {

            case ITEM_FAQ:

                startActivity(new Intent(this, FAQActivity.class));

                break;

            case ITEM_LEGAL:

                startActivity(new Intent(this, LegalActivity.class));

                break;

            case ITEM_CHANGE_LOG:

                startActivity(new Intent(this, ChangeLogActivity.class));

                break;

            case ITEM_SHARE:

                ShareHelper.shareApp(this);

                break;

            case ITEM_VERSION:

                // Никакого действия на открытие этой карточки.

                break;

        }
    }
}
