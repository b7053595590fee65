/*
 * Declares an empty event type with no fields or methods.
 */
package com.elnoza.webapp;

public class WebAppEvent {

}
