/*
 * An ORMLite DAO that picks Voice rows to suit the app language. matchLocale loads every voice and
 * filters it in memory, and findVoicesExcluding adds an English fallback on top. findVoicesBy puts
 * those matched voices first and then adds the rest with a NOT IN query on their ids. findVoiceBy
 * takes the first match whose sku mentions "female". Every public query catches SQLException,
 * prints it and returns an empty list or null. A failing findAll inside matchLocale therefore
 * looks the same as "no voices" to the callers above it.
 */
package unnamed;

import com.google.inject.Inject;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.selmemex.android.model.api.Voice;

/**
 * ORMLite DAO for Voice rows keyed by Integer id. Query failures are printed and turned into an
 * empty list or null, never rethrown.
 */
public class VoiceDaoImpl extends BaseDaoImpl<Voice, Integer> implements VoiceDao
{
    @Inject
    public VoiceDaoImpl(final ConnectionSource connectionSource, final Class<Voice> voiceClass) throws SQLException
    {
        // ORMLite's constructor throws SQLException, for example when the table config for Voice
        // cannot be built, and that is passed on to the injector.
        super(connectionSource, voiceClass);
    }

    @Override
    public List<Voice> findAll()
    {
        // Immutable empty list, returned only when the query throws.
        List<Voice> voices = Collections.emptyList();

        try
        {
            // A query builder with no where clause returns every row.
            voices = queryBuilder().query();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }

        return voices;
    }

    @Override
    public List<Voice> findVoicesBy(final AppSettings appSettings)
    {
        // This stays the result only if one of the queries throws.
        List<Voice> voices = Collections.emptyList();

        try
        {
            List<Voice> voicesResult = new ArrayList<Voice>();

            // Result order is locale-matched voices first, then all the others. The second query
            // excludes the matched ids, so no voice appears twice.
            List<Voice> suitedVoices = findVoicesExcluding(appSettings);
            List<Voice> anotherVoices;

            if (!suitedVoices.isEmpty())
            {
                List<Integer> suitedIds = new ArrayList<Integer>();

                for (final Voice voice : suitedVoices)
                {
                    suitedIds.add(voice.getId());
                }

                // The "id" column is excluded by the ids just collected, so each voice appears
                // once in the combined result.
                anotherVoices = queryBuilder().where().not().in("id", suitedIds).query();
            }
            else
            {
                // With no locale match, every voice is taken instead of building an empty IN list.
                anotherVoices = findAll();
            }

            voicesResult.addAll(suitedVoices);
            voicesResult.addAll(anotherVoices);

            return voicesResult;
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }

        return voices;
    }

    @Override
    public Voice findBySku(final String sku)
    {
        try
        {
            // Null both when no row has this sku and when the query fails.
            return queryBuilder().where().eq("sku", sku).queryForFirst();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inputs longer than two characters have "-r" turned into "_", so "en-rUS" becomes "en_US" and
     * must equal a voice locale ignoring case. Two-character inputs such as "en" match any voice
     * locale starting with them.
     */
    private List<Voice> matchLocale(final String localeString)
    {
        // Each call loads the whole table. The English fallback in findVoicesExcluding and the
        // findAll in findVoicesBy can each add one more full read.
        final List<Voice> allVoices = findAll();
        final List<Voice> matchedVoices = new ArrayList<Voice>();
        boolean matchByLang = false;

        String finalStr = localeString;

        // Longer inputs are treated as a full locale, and two characters or fewer as a bare
        // language code.
        if (localeString.length() > 2)
        {
            finalStr = finalStr.replace("-r", "_");
        }
        else
        {
            matchByLang = true;
        }

        // Matching ignores case on both sides. For example, "en-rUS" becomes "en_us", which then
        // equals a stored locale "en_US".
        final String lowerStr = finalStr.toLowerCase();

        for (final Voice voice : allVoices)
        {
            // Every voice must have a non-null locale, or this loop throws NullPointerException.
            if (matchByLang && voice.getLocale().toLowerCase().startsWith(lowerStr))
            {
                matchedVoices.add(voice);
            }
            else if (voice.getLocale().equalsIgnoreCase(lowerStr))
            {
                matchedVoices.add(voice);
            }
        }

        // A full locale with no exact match falls back to its first two letters, e.g. "pt_br" to
        // "pt". This branch only runs for inputs longer than two characters, so substring cannot
        // overflow.
        if (!matchByLang && matchedVoices.isEmpty())
        {
            String lang = lowerStr.substring(0, 2);

            for (final Voice voice : allVoices)
            {
                if (voice.getLocale().toLowerCase().startsWith(lang))
                {
                    matchedVoices.add(voice);
                }
            }
        }

        return matchedVoices;
    }

    @Override
    public List<Voice> findVoicesExcluding(final AppSettings appSettings)
    {
        // Falls back to English voices when the app language matches none; the result can still be
        // empty.
        List<Voice> voices = matchLocale(appSettings.getSelmeMexLanguage());

        if (voices.isEmpty())
        {
            // "en" has two characters, so this takes every voice whose locale starts with "en".
            voices = matchLocale("en");
        }

        return voices;
    }

    @Override
    public Voice findVoiceBy(final AppSettings appSettings)
    {
        // Returns the first matched voice whose sku contains "female" in any case, otherwise null.
        final List<Voice> voices = findVoicesExcluding(appSettings);

        if (!voices.isEmpty())
        {
            for (final Voice voice : voices)
            {
                // Voices are checked in matchLocale's order, which is the row order from findAll.
                // Every sku must be non-null.
                if (voice.getSku().toLowerCase().contains("female"))
                {
                    return voice;
                }
            }
        }

        return null;
    }
}
