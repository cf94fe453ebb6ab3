/*
 * Kinds of notification data carried by a notification, with six constants.
 */
package org.lorrefen.apager.android2.model;

/**
 * Notification data type
 */
public enum ENotificationType {
    AVAILABILITY,
    NOTIFICATION,
    AVAILABILITY_CONFIG_CHANGE,
    DELETE_ALARM,
    TYPE_PERSON_META_REMOVED,
    DELETE_ALL_ALARM
}
