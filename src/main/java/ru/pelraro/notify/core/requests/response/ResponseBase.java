/*
 * Base for responses: subclasses report success, and the originating request sits in a transient
 * field.
 */
package ru.pelraro.notify.core.requests.response;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.Gsonable;

public abstract class ResponseBase<T extends RequestBase> implements Gsonable {

    public abstract boolean isSuccess();

    transient public T request;

}
