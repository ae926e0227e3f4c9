/*
 * Shop item backed by a voice: id, sku and the local name as description come from the voice,
 * which is kept for the adapter's bought check.
 */
package ru.selmemex.android.shop;

import ru.selmemex.android.model.api.Voice;

public class SelmemexVoicePurchase extends SelmemexPurchase {

    private Voice voice;

    public SelmemexVoicePurchase(final Voice voice, final SelmemexPurchaseGroup group, final String price) {
        super(voice.getId(), voice.getSku(), group, voice.getLocalName(), price);
        this.voice = voice;
    }

    public Voice getVoice() {
        return voice;
    }

}
