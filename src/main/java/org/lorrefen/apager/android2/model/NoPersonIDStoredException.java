/*
 * Checked exception with no message, identified only by its type.
 */
package org.lorrefen.apager.android2.model;

public class NoPersonIDStoredException extends Exception
{

    public NoPersonIDStoredException()
    {

    }
}
