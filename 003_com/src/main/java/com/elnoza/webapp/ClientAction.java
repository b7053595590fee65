/*
 * Empty marker type for actions a Session can schedule for the client.
 */
package com.elnoza.webapp;

public interface ClientAction {

}
