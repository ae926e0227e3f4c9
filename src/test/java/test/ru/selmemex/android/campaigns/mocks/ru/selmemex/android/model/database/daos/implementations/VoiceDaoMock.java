/*
 * Answers the VoiceDao queries from one fixed list of two English voices, female first, with no
 * database behind it. findAll, findVoicesBy and findVoicesExcluding all return that same list
 * whatever settings they get. findBySku and findVoiceBy scan it in order and return the first
 * match or null.
 */
package test.ru.selmemex.android.campaigns.mocks.ru.selmemex.android.model.database.daos.implementations;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.selmemex.android.model.api.Voice;

import unnamed.AppSettings;
import unnamed.VoiceDao;

/**
 * VoiceDao over a fixed in-memory list of two English voices, the default female voice first and a
 * male voice second. It has no database behind it: only the VoiceDao queries are answered.
 */
public class VoiceDaoMock extends BaseDaoImpl<Voice, Integer> implements VoiceDao {

    /**
     * Arrays.asList gives a fixed-size list, and every query hands out this same list, so callers
     * can neither add nor remove voices.
     */
    private final List<Voice> voices = Arrays.asList(
            new Voice(1, "en", "Female", "Female", "", "", "en_female", new Date(0)),
            new Voice(2, "en", "Male", "Male", "", "", "en_male", new Date(0)));

    public VoiceDaoMock() throws SQLException {
        super(Voice.class);
    }

    @Override
    public List<Voice> findAll() {
        return voices;
    }

    /**
     * Every voice has the same locale, so every voice matches any settings.
     */
    @Override
    public List<Voice> findVoicesBy(AppSettings settings) {
        return voices;
    }

    @Override
    public Voice findBySku(String sku) {
        // Sku match is exact and case-sensitive; an unknown sku falls through to null.
        for (Voice voice : voices) {
            if (voice.getSku().equals(sku)) {
                return voice;
            }
        }
        return null;
    }

    @Override
    public List<Voice> findVoicesExcluding(AppSettings settings) {
        return voices;
    }

    /**
     * As the real DAO: the first voice whose sku contains "female", here the default female voice.
     */
    @Override
    public Voice findVoiceBy(AppSettings settings) {
        for (Voice voice : voices) {
            // Lower-casing makes the match case-insensitive; en_female matches first here, and
            // en_male never does because it does not contain female.
            if (voice.getSku().toLowerCase().contains("female")) {
                return voice;
            }
        }
        return null;
    }
}
