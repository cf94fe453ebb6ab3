/*
 * Has no fields or methods; instances carry no state.
 */
package de.jaldavo.cloud.services.availability.data.responses;

public class WeeklyStatisticResponse {
}
