/*
 * Receives sign events: show one sign at an index, refresh, clear, pause.
 */
package unnamed;

import ru.selmemex.android.model.api.MetaSign;

public interface SignsDisplay
{
    void showSign(MetaSign sign, int index, String value);

    void refreshSigns();

    void clearSigns();

    void pauseSigns();
}
