/*
 * Carries the result of a device lookup: an HTTP-style status code and, on success, the device
 * type, the apager value and an optional public key. The status can be given as a code or derived
 * from an EApagerStatusType, and getStatusAsEnum maps it back. The device-type constructors always
 * set 200. The two mappings are not exact inverses: UNKNOWN becomes 404 and reads back as
 * NOT_FOUND.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.push.data.enums.EApagerStatusType;
import de.jaldavo.firemergency.push.data.enums.EDeviceType;

public class PushDeviceStatusResponse {
	
	private int status;
	private EDeviceType deviceType;
	private String apager;
	private String publicKey;

	public PushDeviceStatusResponse(EApagerStatusType statusType) {
		status = 200;
		
		// Any type other than NOT_AUTHENTICATED, NOT_FOUND or OK maps to 404. The initial 200 is
		// overwritten in every branch.
		switch (statusType) {
		case NOT_AUTHENTICATED:
			status = 401;
			break;
		case NOT_FOUND:
			status = 404;
			break;
		case OK:
			status = 200;
			break;
		default:
			status = 404;
			break;
		}
	}
	
	public PushDeviceStatusResponse(int status) {
		super();
		this.status = status;
	}
	
	public PushDeviceStatusResponse(int status, String apager) {
		super();
		this.status = status;
		this.apager = apager;
	}
	
	public PushDeviceStatusResponse(EDeviceType deviceType, String apager) {
		status = 200;
		this.deviceType = deviceType;
		this.apager = apager;
	}
	
	public PushDeviceStatusResponse(EDeviceType deviceType, String publicKey, String apager) {
		status = 200;
		this.publicKey = publicKey;
		this.deviceType = deviceType;
		this.apager = apager;
	}
	
	public String getPublicKey() {
		return publicKey;
	}
	
	/**
	 * A null or empty key counts as absent.
	 */
	public boolean hasPublicKey() {
		return publicKey == null || publicKey.isEmpty() ? false : true;
	}
	
	public String getApager() {
		return apager;
	}

	public EDeviceType getDeviceType() {
		return deviceType;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Codes other than 200, 401 and 404, such as 500, give UNKNOWN.
	 */
	public EApagerStatusType getStatusAsEnum() {
		switch (status) {
		case 200:
			return EApagerStatusType.OK;
		case 401:
			return EApagerStatusType.NOT_AUTHENTICATED;
		case 404:
			return EApagerStatusType.NOT_FOUND;
		default:
			return EApagerStatusType.UNKNOWN;
		}
	}
}
