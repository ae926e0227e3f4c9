/*
 * Builds the REST template for the RoboSpice service. It removes the inherited Gson converters and
 * adds one that writes only exposed fields with a fixed date pattern, then adds form and string
 * converters.
 */
package ru.selmemex.android.network;

import com.octo.android.robospice.GsonSpringAndroidSpiceService;

import java.util.Iterator;
import java.util.List;

import unnamed.JsonSerializer;
import unnamed.JsonSerializerBuilder;
import unnamed.FormMessageConverter;
import unnamed.MessageConverter;
import unnamed.StringMessageConverter;
import unnamed.GsonMessageConverter;
import unnamed.RestClientTemplate;

/**
 * Place to configure basic operations for REST requests for Android
 */
public class SelmemexSpiceService extends GsonSpringAndroidSpiceService {
    private static final int TIMEOUT_MS = 30_000;

    @Override
    public RestClientTemplate createRestTemplate() {
        final RestClientTemplate restTemplate = super.createRestTemplate();

        final List<MessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();
        final Iterator<MessageConverter<?>> iterator = listHttpMessageConverters.iterator();

        // Dates are written to the second with no zone or milliseconds, so 13:05:07.250 becomes
        // "…T13:05:07".
        final JsonSerializer gson = new JsonSerializerBuilder()
                .exposedFieldsOnly()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .build();
        final GsonMessageConverter converter = new GsonMessageConverter(gson);

        // replace the default gson converters with the configured one
        while (iterator.hasNext()) {
            MessageConverter<?> httpConverter = iterator.next();

            // The instanceof check also removes subclasses of GsonMessageConverter. Removing
            // through the iterator avoids a ConcurrentModificationException during the loop.
            if (httpConverter instanceof GsonMessageConverter) {
                iterator.remove();
            }
        }

        // Added after whatever non-Gson converters remain, followed by the form and string
        // converters in that order.
        listHttpMessageConverters.add(converter);

        listHttpMessageConverters.add(new FormMessageConverter());

        listHttpMessageConverters.add(new StringMessageConverter());

        // Writes the edited list back, so the changes apply even if the getter returned a copy.
        restTemplate.setMessageConverters(listHttpMessageConverters);

        return restTemplate;
    }
}
