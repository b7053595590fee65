package com.elnoza.webapp.actions.clientside;

/**
 * This interface coordinates all actions that can be sent to the WebApp client.
 * <p>
 * This is a marker interface to add several actions to a list of
 * {@link ClientAction}s.
 */
public interface ClientAction {
}
