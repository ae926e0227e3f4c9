/*
 * Caches Typefaces by asset path, so each font file is read from the assets at most once per cache
 * instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font from the assets once and hands out the same Typeface afterwards.
 */
@Singleton
public class TypefaceCache {
    private final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * The method is synchronized, so two threads cannot both miss and both load the same font. The
     * context is only used on the first request for a path.
     */
    public synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
