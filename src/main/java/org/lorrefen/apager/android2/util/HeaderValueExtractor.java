package org.lorrefen.apager.android2.util;

import java.util.List;
import java.util.Map;

/**
 * Looks up a header value by the key as given first, then by its lower case form.
 */
public class HeaderValueExtractor
{
	private final Map<String, List<String>> headerValues;

	public HeaderValueExtractor( Map<String, List<String>> headerValues )
	{
		this.headerValues = headerValues;
	}

	/**
	 * Returns the first value only, preferring the exact key; "" when the map is empty, the key is
	 * absent or its list is empty.
	 */
	public String getValue( String key )
	{
		String result = "";
		if( headerValues.size() > 0 )
		{
			List<String> uc = headerValues.get( key );
			List<String> lc = headerValues.get( key.toLowerCase() );

			if( uc != null && !uc.isEmpty() )
			{
				result = uc.get( 0 );
			}
			else if( lc != null && !lc.isEmpty() )
			{
				result = lc.get( 0 );
			}
		}

		return result;
	}
}
