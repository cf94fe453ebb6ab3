package de.jaldavo.fe2.server.data.objects.enums;

/**
 * Line style of a marker path.
 */
public enum EPathStyle {
	SOLID
}
