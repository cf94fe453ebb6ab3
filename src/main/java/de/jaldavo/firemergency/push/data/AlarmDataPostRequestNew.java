/*
 * Holds one alarm push request: a free-form data map plus delivery settings, recipients, account
 * fields and encryption data. Several getters return a fallback instead of null: a placeholder
 * message, a default group, and every device type when none were chosen. prepare() replaces the
 * data map with a filtered copy, so a map fetched through getData() before that call is no longer
 * the one this object uses. The fallback texts for encrypted alarms are stored in the same data
 * map under two fixed keys.
 */
package de.jaldavo.firemergency.push.data;

import de.jaldavo.firemergency.fe2.requests.sms.CustomerSmsAccount;
import de.jaldavo.firemergency.push.data.enums.EDeviceType;
import de.jaldavo.firemergency.push.data.enums.EEncryptionType;
import de.jaldavo.firemergency.push.data.enums.EFallbackMode;
import org.lorrefen.apager.android2.model.ELicenseType;
import de.jaldavo.firemergency.security.AsymmetricEncryptionDataNew;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AlarmDataPostRequestNew implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Free-form payload. prepare() swaps it for a filtered copy, and the info-alarm flag and the
	 * fallback texts are read from it.
	 */
	private Map<String, Object> data = new HashMap<>();
	private boolean fallback;
	private int interval;
	private boolean simulation;
	private String group;
	private String message;
	private String body;
	private String uuid;
	private long externalTimestamp;
	/**
	 * Set when the object is constructed, so it holds the creation time unless the setter
	 * overwrites it.
	 */
	private long internalTimestamp = System.currentTimeMillis();
	private List<EDeviceType> typesToAlert = new ArrayList<>();
	private boolean sendEmailReport;
	private String emailForStatus;
	private long feedbackDbId;
	private long onlineServicesId;
	private String emailFE2;
	private String pwFE2;
	private CustomerSmsAccount customerSmsAccount;
	private AsymmetricEncryptionDataNew asymmetricEncryption;
	private List<AlarmPushRecipient> recipients = new ArrayList<>();
	private ELicenseType licenseType;
	private Long expiryDate;
	private EEncryptionType encryptionType;
	private String userFE2;
	/**
	 * Both platforms use SMS until a setter changes them.
	 */
	private EFallbackMode fallbackModeIOS = EFallbackMode.SMS;
	private EFallbackMode fallbackModeAndroid = EFallbackMode.SMS;
	/**
	 * Keys in data under which the fallback texts for encrypted alarms are stored.
	 */
	private static final String FALLBACK_IOS = "fallbackIOS";
	private static final String FALLBACK_ANDROID = "fallbackAndroid";
	private String eventId;
	private String calendarId;
	private String versionInformationFE2;
	
	public long getExternalTimestamp() {
		return externalTimestamp;
	}

	public void setExternalTimestamp(long externalTimestamp) {
		this.externalTimestamp = externalTimestamp;
	}

	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isSimulation() {
		return simulation;
	}

	public void setSimulation(boolean simulation) {
		this.simulation = simulation;
	}


	public boolean isSendEmailReport() {
		return sendEmailReport;
	}

	public void setSendEmailReport(boolean sendEmailReport) {
		this.sendEmailReport = sendEmailReport;
	}

	/**
	 * Never returns null: a missing message yields a fixed placeholder text.
	 */
	public String getMessage() {
		if (message == null)
			return "Kein Nachrichteninhalt vorhanden";
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * A null group is reported as a fixed default name, so callers never get null.
	 */
	public String getGroup() {
		if (group == null)
			return "aPager PRO";
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getBody() {
		return body;
	}

	public List<AlarmPushRecipient> getRecipients() {
		return recipients;
	}
	
	public void setRecipients(List<AlarmPushRecipient> recipients) {
		this.recipients = recipients;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * True only when the value under "in" equals the String "1". A numeric 1 gives false, as do a
	 * missing key and a null map.
	 */
	public boolean isInfoAlarm() {
		if (data == null) {
			return false;
		} else if (data.containsKey("in")) {
			return data.get("in").equals("1") ? true : false;
		}
		return false;
	}
	
	/**
	 * True if either platform's fallback key is present, even when only one of the two is set.
	 */
	public boolean hasFallbackDataForEncryptedAlarms() {
		if (data != null) {
			if (data.containsKey(FALLBACK_IOS) || data.containsKey(FALLBACK_ANDROID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the stored value's toString(), or an empty string when the map or the key is
	 * missing.
	 */
	public String getFallbackDataForEncryptedIOSAlarms() {
		if (data != null) {
			if (data.containsKey(FALLBACK_IOS)) {
				return data.get(FALLBACK_IOS).toString();
			}
		}
		return "";
	}
	
	/**
	 * Works like the iOS variant, using the Android key.
	 */
	public String getFallbackDataForEncryptedAndroidAlarms() {
		if (data != null) {
			if (data.containsKey(FALLBACK_ANDROID)) {
				return data.get(FALLBACK_ANDROID).toString();
			}
		}
		return "";
	}

	public long getInternalTimestamp() {
		return internalTimestamp;
	}

	public void setInternalTimestamp(long internalTimestamp) {
		this.internalTimestamp = internalTimestamp;
	}

	/**
	 * A null or empty list means every device type. It is replaced with all EDeviceType values and
	 * stored, so later reads of the field also see the full list.
	 */
	public List<EDeviceType> getTypesToAlert() {
		if (typesToAlert == null || typesToAlert.isEmpty()) {
			typesToAlert = new ArrayList<>();
			for (EDeviceType deviceType : EDeviceType.values()) {
				typesToAlert.add(deviceType);
			}
		}
		return typesToAlert;
	}

	public void setTypesToAlert(List<EDeviceType> typesToAlert) {
		this.typesToAlert = typesToAlert;
	}

	public String getEmailForStatus() {
		return emailForStatus;
	}

	/**
	 * Only null and the empty string count as absent, so a whitespace-only address counts as
	 * present, unlike the isNotBlank check in hasEventId.
	 */
	public boolean hasEmailForStatus() {
		return emailForStatus == null || emailForStatus.isEmpty() ? false : true;
	}

	public void setEmailForStatus(String emailForStatus) {
		this.emailForStatus = emailForStatus;
	}

	/**
	 * Reads the field directly, so unlike shouldDeviceTypeBeAlerted it does not first fill in the
	 * all-types default.
	 */
	public boolean sendToDeviceType(EDeviceType deviceType) {
		return typesToAlert.contains(deviceType) ? true : false;
	}

	public long getFeedbackDbId() {
		return feedbackDbId;
	}

	public long getOnlineServicesId() {
		return onlineServicesId;
	}
	
	public void setFeedbackDbId(long feedbackDbId) {
		this.feedbackDbId = feedbackDbId;
	}

	public void setOnlineServicesId(long onlineServicesId) {
		this.onlineServicesId = onlineServicesId;
	}

	public String getEmailFE2() {
		return emailFE2;
	}

	public void setEmailFE2(String emailFE2) {
		this.emailFE2 = emailFE2;
	}

	public String getPwFE2() {
		return pwFE2;
	}

	public void setPwFE2(String pwFE2) {
		this.pwFE2 = pwFE2;
	}

	public CustomerSmsAccount getCustomerSmsAccount() {
		return customerSmsAccount;
	}

	public void setCustomerSmsAccount(CustomerSmsAccount customerSmsAccount) {
		this.customerSmsAccount = customerSmsAccount;
	}
	
	public AsymmetricEncryptionDataNew getAsymmetricEncryption() {
		return asymmetricEncryption;
	}

	public boolean hasAsymmetricEncryptedData() {
		if (asymmetricEncryption != null) {
			return true;
		}
		return false;
	}
	
	public void setAsymmetricEncryption(AsymmetricEncryptionDataNew asymmetricEncryption) {
		this.asymmetricEncryption = asymmetricEncryption;
	}
	
	/**
	 * Builds a new map rather than removing entries while iterating keySet(), which would throw
	 * ConcurrentModificationException. The filtered map then replaces data.
	 */
	public void prepare() {
		Map<String, Object> tempPayload = new HashMap<>();
		
		for (String key : data.keySet()) {
			Object current = data.get(key);

			// Keys "m" and "origin" are always dropped, whatever their value.
			if (key.equals("m") || key.equals("origin"))
				continue;
			
			if (current instanceof String) {
				String value = (String) current;

				if (value.isEmpty()) {
					continue;
				} else if (value.getBytes().length > 1500) {
					continue;
				} else {
					tempPayload.put(key, current);
				}
			} else {
				tempPayload.put(key, current);
			}
		}
		
		data = tempPayload;
	}

	public boolean hasReceivers() {
		if (recipients.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Goes through getTypesToAlert(), so an empty selection alerts every device type.
	 */
	public boolean shouldDeviceTypeBeAlerted(EDeviceType deviceType) {
		return getTypesToAlert().contains(deviceType);
	}

	public ELicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(ELicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public String getVersionInformationFE2() {
		return versionInformationFE2;
	}

	public void setVersionInformationFE2(String versionInformationFE2) {
		this.versionInformationFE2 = versionInformationFE2;
	}
	
	public EEncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EEncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public Long getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getUserFE2() {
		return userFE2;
	}

	public void setUserFE2(String userFE2) {
		this.userFE2 = userFE2;
	}

	public EFallbackMode getFallbackModeIOS() {
		return fallbackModeIOS;
	}

	public void setFallbackModeIOS(EFallbackMode fallbackModeIOS) {
		this.fallbackModeIOS = fallbackModeIOS;
	}

	public EFallbackMode getFallbackModeAndroid() {
		return fallbackModeAndroid;
	}

	public void setFallbackModeAndroid(EFallbackMode fallbackModeAndroid) {
		this.fallbackModeAndroid = fallbackModeAndroid;
	}
	
    public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	/**
	 * Null, empty and whitespace-only IDs all count as absent.
	 */
	public boolean hasEventId() {
		return StringUtils.isNotBlank(eventId);
	}
	
	public String getCalendarId() {
		return calendarId;
	}
	
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
}
