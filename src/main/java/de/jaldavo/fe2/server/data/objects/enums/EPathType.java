package de.jaldavo.fe2.server.data.objects.enums;

/**
 * Shape of a marker path.
 */
public enum EPathType {
	POINT
}
