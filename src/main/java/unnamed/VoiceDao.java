package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.Voice;

/**
 * Voice DAO keyed by Integer id. Locale-based queries take the settings object.
 * findVoicesExcluding gives the voices matching that locale alone, leaving the rest out;
 * findVoicesBy gives those first, then the rest.
 */
public interface VoiceDao extends Dao<Voice, Integer> {
    /**
     * Return all voices
     */
    List<Voice> findAll();

    /**
     * Return list of available voices matching app settings.
     *
     * @param settings settings whose app language is used to search for voices.
     */
    List<Voice> findVoicesBy(AppSettings settings);

    /**
     * Returns voice by its sku.
     *
     * @param sku sku (slug).
     * @return voice.
     */
    Voice findBySku(String sku);

    /**
     * Return list of available voices matching provided locale, excluding all others (English
     * voices when none match).
     *
     * @param settings settings whose app language is used to search for voices.
     */
    List<Voice> findVoicesExcluding(AppSettings settings);

    /**
     * Returns first available voice matching a locale.
     *
     * @param settings settings whose app language is used to search for voices.
     */
    Voice findVoiceBy(AppSettings settings);


}
