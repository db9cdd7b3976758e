/*
 * Declares the two-way mapping between action descriptors and requests. Either direction may
 * return null, and building a request may fail on a malformed URL or unparsable JSON.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;

import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Интерфейс, создающий запросы по описателям действий и наоборот, описатели действий по запросам
 */
public interface RequestConverter  {

    @Nullable
    RequestBase<?> createRequest(@NonNull ActionDescriptor descriptor)
        throws MalformedURLException, JsonParseException;

    @Nullable
    ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException;
}
