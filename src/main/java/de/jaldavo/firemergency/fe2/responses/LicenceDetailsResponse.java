package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.fe2.enums.EAdditionalLicence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenceDetailsResponse {
	
	private long timeOfPurchase;
	private long validTill;
	private long validDaysLeft;
	/**
	 * Its accessors are isValid() and setValid(...), following the JavaBeans boolean convention,
	 * so the property is named valid rather than isValid.
	 */
	private boolean isValid;
	private int nbrOfUsers;
	private int nbrOfAM3s;
	private int nbrOfAMLs;
	private int nbrOfSMS;
	private int nbrOfFos;
	private int nbrOfRelais;
	private int nbrOfObjects;
	private int nbrOfInstances;
	private String api;
	private String mapsAPIKey;
	private boolean isTestLicence;
	
	/**
	 * Both lists start empty rather than null, so a fresh response can be iterated at once; a
	 * setter may still replace them with null.
	 */
	private List<ActivationResponse> lstOfActivations = new ArrayList<>();
	private List<OnlineServiceSimpleResponse> lstOfOnlineServices = new ArrayList<>();
	
	/**
	 * Starts as an empty HashMap that addLicence writes into, so its iteration order is not fixed.
	 */
	private Map<EAdditionalLicence, Integer> licences = new HashMap<>();
	

	public long getTimeOfPurchase() {
		return timeOfPurchase;
	}
	public void setTimeOfPurchase(long timeOfPurchase) {
		this.timeOfPurchase = timeOfPurchase;
	}
	public long getValidTill() {
		return validTill;
	}
	public void setValidTill(long validTill) {
		this.validTill = validTill;
	}
	public long getValidDaysLeft() {
		return validDaysLeft;
	}
	public void setValidDaysLeft(long validDaysLeft) {
		this.validDaysLeft = validDaysLeft;
	}
	public boolean isValid() {
		return isValid;
	}
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	public int getNbrOfUsers() {
		return nbrOfUsers;
	}
	public void setNbrOfUsers(int nbrOfUsers) {
		this.nbrOfUsers = nbrOfUsers;
	}
	public int getNbrOfAM3s() {
		return nbrOfAM3s;
	}
	public void setNbrOfAM3s(int nbrOfAM3s) {
		this.nbrOfAM3s = nbrOfAM3s;
	}
	public int getNbrOfAMLs() {
		return nbrOfAMLs;
	}
	public void setNbrOfAMLs(int nbrOfAMLs) {
		this.nbrOfAMLs = nbrOfAMLs;
	}
	public int getNbrOfSMS() {
		return nbrOfSMS;
	}
	public void setNbrOfSMS(int nbrOfSMS) {
		this.nbrOfSMS = nbrOfSMS;
	}
	public int getNbrOfFos() {
		return nbrOfFos;
	}
	public void setNbrOfFos(int nbrOfFos) {
		this.nbrOfFos = nbrOfFos;
	}
	public int getNbrOfRelais() {
		return nbrOfRelais;
	}
	public void setNbrOfRelais(int nbrOfRelais) {
		this.nbrOfRelais = nbrOfRelais;
	}
	public int getNbrOfObjects() {
		return nbrOfObjects;
	}
	public void setNbrOfObjects(int nbrOfObjects) {
		this.nbrOfObjects = nbrOfObjects;
	}
	public int getNbrOfInstances() {
		return nbrOfInstances;
	}
	public void setNbrOfInstances(int nbrOfInstances) {
		this.nbrOfInstances = nbrOfInstances;
	}
	public String getApi() {
		return api;
	}
	public void setApi(String api) {
		this.api = api;
	}
	public String getMapsAPIKey() {
		return mapsAPIKey;
	}
	public void setMapsAPIKey(String mapsAPIKey) {
		this.mapsAPIKey = mapsAPIKey;
	}
	public List<ActivationResponse> getLstOfActivations() {
		return lstOfActivations;
	}
	public void setLstOfActivations(List<ActivationResponse> lstOfActivations) {
		this.lstOfActivations = lstOfActivations;
	}
	public List<OnlineServiceSimpleResponse> getLstOfOnlineServices() {
		return lstOfOnlineServices;
	}
	public void setLstOfOnlineServices(List<OnlineServiceSimpleResponse> lstOfOnlineServices) {
		this.lstOfOnlineServices = lstOfOnlineServices;
	}
	public Map<EAdditionalLicence, Integer> getLicences() {
		return licences;
	}
	public void setLicences(Map<EAdditionalLicence, Integer> licences) {
		this.licences = licences;
	}
	
	/**
	 * Puts count under licence and replaces any earlier count for that kind instead of adding to
	 * it: adding 2 and then 3 for one kind leaves 3. After setLicences(null) this throws
	 * NullPointerException, and an unmodifiable map passed to setLicences makes it throw
	 * UnsupportedOperationException.
	 */
	public void addLicence(EAdditionalLicence licence, int count) {
		this.licences.put(licence, count);
	}
	
	public boolean isTestLicence() {
		return isTestLicence;
	}
	
	public void setTestLicence(boolean TestLicence) {
		this.isTestLicence = TestLicence;
	}
}
