/*
 * Holds an SMS account's type, app key and user name as a serializable bean. The static factory
 * fills all three and fixes the type to the smsflatrate.net value, while the setters allow any mix
 * to be set by hand.
 */
package de.jaldavo.firemergency.fe2.requests.sms;

import java.io.Serializable;

public class CustomerSmsAccount implements Serializable{
	
	private final static String SMSFLATRATE_TYPE = "smsflatrate.net";

	private static final long serialVersionUID = 1L;
	private String accountType;
	private String appKey;
	private String fe2UserName;

	public CustomerSmsAccount() {
	}
	public String getAccountType() {
		return accountType;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getFe2UserName() {
		return fe2UserName;
	}
	public void setFe2UserName(String fe2UserName) {
		this.fe2UserName = fe2UserName;
	}
	@Override
	public String toString() {
		return "CustomerSmsAccount{" +
				"accountType='" + accountType + '\'' +
				", appKey='" + appKey + '\'' +
				", fe2UserName='" + fe2UserName + '\'' +
				'}';
	}

	/**
	 * Builds a flatrate account in one step; the arguments are stored as given, so a null stays
	 * null.
	 */
	public static CustomerSmsAccount newSmsFlatrateAccount(String appKey, String fe2UserName) {
		CustomerSmsAccount acc = new CustomerSmsAccount();
		acc.setAccountType(SMSFLATRATE_TYPE);
		acc.setAppKey(appKey);
		acc.setFe2UserName(fe2UserName);
		return acc;
	}

}
