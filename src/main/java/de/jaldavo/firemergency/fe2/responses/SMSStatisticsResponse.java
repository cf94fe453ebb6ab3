package de.jaldavo.firemergency.fe2.responses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMSStatisticsResponse {
	
	private int availableCredits;

	private List<SMSStatisticsPerUser> users = new ArrayList<>();
	
	private int year;
	
	public SMSStatisticsResponse() {
		
	}
	
	public SMSStatisticsResponse(int year) {
		this.year = year;
	}
	
	public int getYear() {
		return year;
	}
	
	public List<SMSStatisticsPerUser> getUsers() {
		return users;
	}
	public int getAvailableCredits() {
		return availableCredits;
	}
	public void setAvailableCredits(int availableCredits) {
		this.availableCredits = availableCredits;
	}
	
	/**
	 * Looks users up by equals on the stored name. A month outside 0–11 still creates the user but
	 * stores nothing, and a repeat call overwrites the month: setting month 2 to 5 and then to 7
	 * leaves 7.
	 */
	public void addUser(String userName, int month, int value) {
		SMSStatisticsPerUser statsPerUser = null;
		for(SMSStatisticsPerUser user : users) {
			if(user.getUser().equals(userName)){
				statsPerUser = user;
				break;
			}
		}
		if(statsPerUser == null) {
			statsPerUser = new SMSStatisticsPerUser(userName);
			users.add(statsPerUser);
		}
		statsPerUser.setMonth(month, value);
	}



	public class SMSStatisticsPerUser {

		private String user;
		private int[] months = new int[12];
		
		public SMSStatisticsPerUser() {
			
		}
		public SMSStatisticsPerUser(String user) {
			this.user =  user;
		}
		
		public void setMonth(int month, int value) {
			if(month >= 0 && month <= 11) {
				months[month] = value;
			}
		}
		
		public String getUser() {
			return user;
		}
		public int[] getMonths() {
			return months;
		}

		@Override
		public String toString() {
			return "SMSStatisticsPerUser [user=" + user + ", months=" + Arrays.toString(months) + "]";
		}

	}
}
