/*
 * Lists the recurrence steps of one to four weeks, each holding its week count.
 */
package de.jaldavo.cloud.services.availability.data.enums;

public enum EShiftRecurring {

	EVERY_WEEK(1),
	EVERY_2_WEEKS(2),
	EVERY_3_WEEKS(3),
	EVERY_4_WEEKS(4)
	;
	
	public int multiplier;
	
	private EShiftRecurring(int multiplier) {
		this.multiplier = multiplier;
	}

}
