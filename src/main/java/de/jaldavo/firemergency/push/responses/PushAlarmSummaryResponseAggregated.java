/*
 * Has no fields or methods; instances carry no state.
 */
package de.jaldavo.firemergency.push.responses;

public class PushAlarmSummaryResponseAggregated {
}
