/*
 * Checked exception with no message or cause, so callers can tell this case apart only by its
 * type.
 */
package org.lorrefen.apager.android2.model;

public class DeviceImproperlyRegisteredException extends Exception
{

    public DeviceImproperlyRegisteredException()
    {
    }
}
