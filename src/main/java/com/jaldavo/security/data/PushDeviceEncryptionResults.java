/*
 * Collects the outcome of an encryption pass over push devices: one list of devices that
 * succeeded, one of devices that failed, and the asymmetric encryption data used. Both adders lock
 * on the instance, so concurrent workers can append to either list. Getters, setters, counts and
 * emptiness checks take no lock and use the live lists, so reads during adds are not covered by
 * that lock.
 */
package com.jaldavo.security.data;

import de.jaldavo.firemergency.fe2.requests.PushDevice;
import de.jaldavo.firemergency.security.AsymmetricEncryptionData;

import java.util.ArrayList;
import java.util.List;

public class PushDeviceEncryptionResults {

	/**
	 * Both lists start empty rather than null, so counts and emptiness checks work before any add;
	 * passing null to a setter makes them throw NullPointerException.
	 */
	private List<PushDevice> successfulDevices = new ArrayList<>();
	private List<PushDevice> failedDevices = new ArrayList<>();
	private AsymmetricEncryptionData asymmetricEncryptionData;
	
	public PushDeviceEncryptionResults() {

	}

	public List<PushDevice> getSuccessfulDevices() {
		return successfulDevices;
	}

	public void setSuccessfulDevices(List<PushDevice> successfulDevices) {
		this.successfulDevices = successfulDevices;
	}

	public List<PushDevice> getFailedDevices() {
		return failedDevices;
	}

	public void setFailedDevices(List<PushDevice> failedDevices) {
		this.failedDevices = failedDevices;
	}
	
	/**
	 * Locks on this instance, the same lock as addSuccessfulDevice, so adds to either list never
	 * overlap.
	 */
	public synchronized void addFailedDevice(PushDevice failedDevice) {
		failedDevices.add(failedDevice);
	}
	
	public synchronized void addSuccessfulDevice(PushDevice successfulDevice) {
		successfulDevices.add(successfulDevice);
	}
	
	public boolean hasFailedEntries() {
		return !this.failedDevices.isEmpty();
	}
	
	public boolean hasSuccessfulEntries() {
		return !this.successfulDevices.isEmpty();
	}
	
	public int getCountSuccessful() {
		return this.successfulDevices.size();
	}
	
	public int getCountFailed() {
		return this.failedDevices.size();
	}


	public AsymmetricEncryptionData getAsymmetricEncryptionData() {
		return asymmetricEncryptionData;
	}

	public void setAsymmetricEncryptionData(AsymmetricEncryptionData asymmetricEncryptionData) {
		this.asymmetricEncryptionData = asymmetricEncryptionData;
	}

	@Override
	public String toString() {
		// Reports only the sizes, e.g. "PushDeviceEncryptionResults [successfulDevices=3,
		// failedDevices=1]".
		return "PushDeviceEncryptionResults [successfulDevices=" + successfulDevices.size() + ", failedDevices="
				+ failedDevices.size() + "]";
	}
}
