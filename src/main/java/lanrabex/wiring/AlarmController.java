/*
 * Contract for creating alarm receiver builders and cancelling every scheduled alarm.
 */
package lanrabex.wiring;

import ru.pelraro.notify.core.utils.AlarmReceiver;

public interface AlarmController {

    AlarmReceiver.Builder createBuilder();

    void cancelAll();
}
