/*
 * Declares no fields or methods, so instances hold no data.
 */
package de.jaldavo.firemergency.push.data;

public class AlarmPushRecipient {
}
