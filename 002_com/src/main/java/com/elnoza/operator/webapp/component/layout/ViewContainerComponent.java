package com.elnoza.operator.webapp.component.layout;

/**
 * Tag interface marking components that contain switchable child views.
 */
public interface ViewContainerComponent {

}
