/*
 * Contract for starting requests, optionally with auth flags, and removing them by id. initialize
 * comes from Initializer and is redeclared here. Both execute overloads return a non-null string
 * and may fail on encoding, missing algorithm, URL or JSON errors, or an illegal argument.
 */
package lanrabex.request;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import lanrabex.wiring.Initializer;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Интерфейс, управляющий поставщиками запросов. Позволяет выполнять запросы, а также отменять запросы, не завершившиеся
 * на данный момент
 */
public interface RequestExecutor extends Initializer {

    @NonNull
    String execute(@NonNull RequestBase request)
        throws UnsupportedEncodingException, NoSuchAlgorithmException, IllegalArgumentException, MalformedURLException, JsonParseException;

    @NonNull
    String execute(@NonNull RequestBase request, int authFlags)
        throws UnsupportedEncodingException, NoSuchAlgorithmException, IllegalArgumentException, MalformedURLException, JsonParseException;

    void remove(@NonNull String requestId);

    @Override
    void initialize();
}
