/*
 * Declares no fields or methods, so instances hold no data.
 */
package de.jaldavo.fe2.server.data.objects;

public class Coordinates {
}
