/*
 * Collects aggregated push alarm summaries and optional statistics in one serializable container.
 * Entries can be passed to a constructor and then extended one at a time or in bulk. The
 * constructors keep the passed list itself, so later additions also change the caller's list.
 * includesStatistics becomes true as soon as statistics are passed in, even when they are null.
 */
package de.jaldavo.firemergency.push.responses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushAlarmSummaryResponseAggregatedContainer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<PushAlarmSummaryResponseAggregated> entries = new ArrayList<PushAlarmSummaryResponseAggregated>();

	private PushAlarmSummaryResponseStatistics statistics;
	private boolean includesStatistics;
	
	public PushAlarmSummaryResponseAggregatedContainer() {
		super();
	}
	
	public PushAlarmSummaryResponseAggregatedContainer(List<PushAlarmSummaryResponseAggregated> entries) {
		super();
		this.entries = entries;
	}
	
	public PushAlarmSummaryResponseAggregatedContainer(List<PushAlarmSummaryResponseAggregated> content, PushAlarmSummaryResponseStatistics statistics) {
		super();
		this.entries = content;
		this.statistics = statistics;
		includesStatistics = true;
	}

	public List<PushAlarmSummaryResponseAggregated> getEntries() {
		return entries;
	}
	
	public void addEntry(PushAlarmSummaryResponseAggregated entry) {
		entries.add(entry);
	}
	
	/**
	 * Appends the given entries after the existing ones in their list order and keeps duplicates.
	 */
	public void addEntries(List<PushAlarmSummaryResponseAggregated> entries) {
		this.entries.addAll(entries);
	}

	public boolean isIncludesStatistics() {
		return includesStatistics;
	}

	public PushAlarmSummaryResponseStatistics getStatistics() {
		return statistics;
	}

	
	public void setStatistics(PushAlarmSummaryResponseStatistics statistics) {
		this.statistics = statistics;
		includesStatistics = true;
	}
}
