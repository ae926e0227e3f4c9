package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.Voice;

/**
 * Voice DAO keyed by Integer id. Locale-based queries take the settings object. findVoicesBy and
 * findVoicesExcluding split voices into those matching that locale and the rest.
 */
public interface VoiceDao extends Dao<Voice, Integer> {
    /**
     * Return all voices
     */
    List<Voice> findAll();

    /**
     * Return list of available voices matching app settings.
     *
     * @param locale locale that will be used to search for voices.
     */
    List<Voice> findVoicesBy(AppSettings locale);

    /**
     * Returns voice by its sku.
     *
     * @param sku sku (slug).
     * @return voice.
     */
    Voice findBySku(String sku);

    /**
     * Return list of available voices excluding voices matching provided locale.
     *
     * @param locale locale that will be used to search for voices.
     */
    List<Voice> findVoicesExcluding(AppSettings locale);

    /**
     * Returns first available voice matching a locale.
     *
     * @param locale locale that will be used to search for voices.
     */
    Voice findVoiceBy(AppSettings locale);


}
