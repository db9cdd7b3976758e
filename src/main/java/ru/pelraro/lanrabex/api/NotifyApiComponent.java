package ru.pelraro.lanrabex.api;

import lanrabex.logic.BaseNotifyLogic;

/**
 * The graph of the notification API's parts, built by the core.
 */
public interface NotifyApiComponent {

    void inject(BaseNotifyLogic logic);

    NotificationApi get();
}
