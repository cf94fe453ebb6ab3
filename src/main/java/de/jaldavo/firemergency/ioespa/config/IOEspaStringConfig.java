package de.jaldavo.firemergency.ioespa.config;

public class IOEspaStringConfig {
	
	private String zipPassword;
	private boolean sentryIO;
	private boolean heartbeat;
	private String publicKeyReceiver;
	private String mqttServer1;
	/**
	 * Stays 0 until set, unlike the second port.
	 */
	private int mqttPort1;
	private String mqttServer2;
	/**
	 * Defaults to -1, which lies outside the TCP port range, so an unset second server port can be
	 * told apart from any real port; code reading it must treat -1 as not configured.
	 */
	private int mqttPort2 = -1;
	private String mqttUsername;
	private String mqttPassword;
	private String mqttBaseTopic;
	public String getZipPassword() {
		return zipPassword;
	}
	public void setZipPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}
	public boolean isSentryIO() {
		return sentryIO;
	}
	public void setSentryIO(boolean sentryIO) {
		this.sentryIO = sentryIO;
	}
	public boolean isHeartbeat() {
		return heartbeat;
	}
	public void setHeartbeat(boolean heartbeat) {
		this.heartbeat = heartbeat;
	}
	public String getPublicKeyReceiver() {
		return publicKeyReceiver;
	}
	public void setPublicKeyReceiver(String publicKeyReceiver) {
		this.publicKeyReceiver = publicKeyReceiver;
	}
	public String getMqttServer1() {
		return mqttServer1;
	}
	public void setMqttServer1(String mqttServer1) {
		this.mqttServer1 = mqttServer1;
	}
	public int getMqttPort1() {
		return mqttPort1;
	}
	public void setMqttPort1(int mqttPort1) {
		this.mqttPort1 = mqttPort1;
	}
	public String getMqttServer2() {
		return mqttServer2;
	}
	public void setMqttServer2(String mqttServer2) {
		this.mqttServer2 = mqttServer2;
	}
	public int getMqttPort2() {
		return mqttPort2;
	}
	public void setMqttPort2(int mqttPort2) {
		this.mqttPort2 = mqttPort2;
	}
	public String getMqttUsername() {
		return mqttUsername;
	}
	public void setMqttUsername(String mqttUsername) {
		this.mqttUsername = mqttUsername;
	}
	public String getMqttPassword() {
		return mqttPassword;
	}
	public void setMqttPassword(String mqttPassword) {
		this.mqttPassword = mqttPassword;
	}
	public String getMqttBaseTopic() {
		return mqttBaseTopic;
	}
	public void setMqttBaseTopic(String mqttBaseTopic) {
		this.mqttBaseTopic = mqttBaseTopic;
	}
	
	
	

}
