/*
 * Wraps a list of push alarm summary entries, optionally with statistics, as a serializable
 * response. The includesStatistics flag is set by the two-argument constructor and by
 * setStatistics and otherwise stays false. It therefore shows whether statistics were supplied,
 * even as null, rather than whether they are non-null.
 */
package de.jaldavo.firemergency.push.responses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushAlarmSummaryResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<PushAlarmSummaryResponseEntry> summaryEntryList = new ArrayList<PushAlarmSummaryResponseEntry>();
	private PushAlarmSummaryResponseStatistics statistics;
	private boolean includesStatistics;
	
	public PushAlarmSummaryResponse() {
		super();
	}

	public PushAlarmSummaryResponse(PushAlarmSummaryResponseStatistics statistics, List<PushAlarmSummaryResponseEntry> summaryEntryList) {
		super();
		this.statistics = statistics;
		this.summaryEntryList = summaryEntryList;
		includesStatistics = true;
	}

	/**
	 * Leaves includesStatistics false and stores the given list itself, so addResponseEntry later
	 * appends to the caller's list.
	 */
	public PushAlarmSummaryResponse(List<PushAlarmSummaryResponseEntry> summaryEntryList) {
		super();
		this.summaryEntryList = summaryEntryList;
	}

	public boolean isIncludesStatistics() {
		return includesStatistics;
	}

	public List<PushAlarmSummaryResponseEntry> getSummaryEntryList() {
		return summaryEntryList;
	}
	
	public void addResponseEntry(PushAlarmSummaryResponseEntry responseEntry) {
		summaryEntryList.add(responseEntry);
	}

	public PushAlarmSummaryResponseStatistics getStatistics() {
		return statistics;
	}
	
	public void setStatistics(PushAlarmSummaryResponseStatistics statistics) {
		this.statistics = statistics;
		includesStatistics = true;
	}
}
