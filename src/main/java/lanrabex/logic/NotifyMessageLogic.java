package lanrabex.logic;

import lanrabex.factory.LogicStateFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * The logic of one pushed notification: the state machine of BaseNotifyLogic over the states of
 * LogicStateFactory.
 */
public final class NotifyMessageLogic extends BaseNotifyLogic {

    public NotifyMessageLogic(LogicStateFactory logicFactory, NotifyLogicData logicData, NotifyApiComponent apiComponent) {
        super(logicFactory, logicData, apiComponent);
    }
}
