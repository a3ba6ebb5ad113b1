package com.duowan.groundhog.mctools.activity.mine;

/**
 * Told when a card of the user's changed state (used, given): the card's id and its new state
 * (EnumsCardStatus' code). An observer overrides one of the two names; the notifier calls
 * onCardStatusChanged.
 */
public interface CardUseObserver {
    default void onCardStatusChanged(long ticketEntityId, int cardStatus) {
        onCardUsed(ticketEntityId, cardStatus);
    }

    default void onCardUsed(long ticketEntityId, int cardStatus) {
    }
}
