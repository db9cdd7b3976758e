package lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.json.JsonParser;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.NotifyApiResponse;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * A request of the library's API to the notification server: posted as JSON to a path under the
 * configured server URL, on behalf of this instance and its user.
 */
public abstract class NotifyApiRequest extends RequestBase<NotifyApiResponse> {

    @Nullable
    public final String instanceId;

    @Nullable
    public final String userId;

    public NotifyApiRequest(@Nullable String instanceId, @Nullable String userId) {
        this.instanceId = instanceId;
        this.userId = userId;
    }

    /**
     * The path under the server URL, e.g. "events".
     */
    @NonNull
    public abstract String getPath();

    @Nullable
    @Override
    public final String getUrl(@Nullable String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) {
            return null;
        }
        return (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + getPath();
    }

    /**
     * The request's own fields as JSON.
     */
    @Nullable
    @Override
    public String getBody() {
        return JsonParser.toJson(this);
    }

    @NonNull
    @Override
    public final NotifyApiResponse createResponse(int code, @Nullable String body) throws JsonParseException {
        return JsonParser.parse(body, NotifyApiResponse.class);
    }
}
