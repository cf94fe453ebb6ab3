package de.jaldavo.cloud.services.legacy_gae.data.iosatellite;

/**
 * Type of an IOSatellite device.
 */
public enum EIOSatelliteType {
}
