package de.jaldavo.firemergency.fe2.responses;

import de.jaldavo.firemergency.fe2.enums.ECustomerType;
import de.jaldavo.firemergency.fe2.enums.ESupportType;
import org.lorrefen.apager.android2.model.ELicenseType;

import java.util.List;

public class CustomerResponse {
	
	/**
	 * Primitive, so it reads 0 until setId is called.
	 */
	private long id;
	private String email;
	private String mobil;
	private ECustomerType type;
	private ELicenseType licenceType;
	/**
	 * Left null until set; the getter returns the stored list reference itself, so a caller that
	 * changes it changes this response.
	 */
	private List<SurveillancesProductResponse> lstOfSurveilancedProducts;
	private LicenceDetailsResponse licence;
	private String resellerEmail;
	private String resellerCompany;
	/**
	 * Starts as DEFAULT so a response that never calls setSupportType still reports a support
	 * type; passing null to the setter replaces it with null.
	 */
	private ESupportType supportType = ESupportType.DEFAULT;
	private String modems;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobil() {
		return mobil;
	}
	public void setMobil(String mobil) {
		this.mobil = mobil;
	}
	public ELicenseType getLicenceType() {
		return licenceType;
	}
	public void setLicenceType(ELicenseType licenceType) {
		this.licenceType = licenceType;
	}
	public ECustomerType getType() {
		return type;
	}
	public void setType(ECustomerType type) {
		this.type = type;
	}
	public List<SurveillancesProductResponse> getLstOfSurveilancedProducts() {
		return lstOfSurveilancedProducts;
	}
	public void setLstOfSurveilancedProducts(List<SurveillancesProductResponse> lstOfSurveilancedProducts) {
		this.lstOfSurveilancedProducts = lstOfSurveilancedProducts;
	}
	public LicenceDetailsResponse getLicence() {
		return licence;
	}
	public void setLicence(LicenceDetailsResponse licence) {
		this.licence = licence;
	}
	public String getResellerEmail() {
		return resellerEmail;
	}
	public void setResellerEmail(String resellerEmail) {
		this.resellerEmail = resellerEmail;
	}
	public String getResellerCompany() {
		return resellerCompany;
	}
	public void setResellerCompany(String resellerCompany) {
		this.resellerCompany = resellerCompany;
	}
	public ESupportType getSupportType() {
		return supportType;
	}
	public void setSupportType(ESupportType supportType) {
		this.supportType = supportType;
	}
	public String getModems() {
		return modems;
	}
	public void setModems(String modems) {
		this.modems = modems;
	}
}
