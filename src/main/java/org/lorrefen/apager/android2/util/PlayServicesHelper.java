/*
 * Checks at startup that Google Play services are usable on the device and tells the user when
 * they are not. If the error cannot be resolved, a dialog the user cannot cancel closes the app.
 * If the user can resolve it, Google's own error dialog is shown.
 */
package org.lorrefen.apager.android2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

public class PlayServicesHelper
{
	private static final String TAG = PlayServicesHelper.class.getName();

	/**
	 * Request code under which the resolution flow answers the activity's onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

	/**
	 * @param context Activity to show dialog!
	 * @return True, if play services are available
	 */
	public static boolean checkPlayServices( final Activity context )
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable( context );

		if( result != ConnectionResult.SUCCESS )
		{
			// With no resolvable path, the only way out of the dialog is its close button, which
			// ends the app.
			if( !googleAPI.isUserResolvableError( result ) )
			{
				MyLogger.e( TAG, "FATAL : Gerät unterstützt keine Google Play Services!" );

				AlertDialog.Builder errorbuilder = new AlertDialog.Builder( context );
				errorbuilder.setMessage( context.getString(R.string.registrationactivity_no_play_services_dialog_message ) );
				errorbuilder.setCancelable( false );
				errorbuilder.setPositiveButton( R.string.close, (dialogInterface, i) -> ApagerApp.closeApp( context, false ) );
				errorbuilder.show();
				return false;
			}

			Dialog errord = googleAPI.getErrorDialog( context, result, PLAY_SERVICES_RESOLUTION_REQUEST );

			if( null != errord )
			{
				final int finalResult = result;
				errord.setOnDismissListener( dialog -> {
					// Only an invalid service installation closes the app when the dialog is
					// dismissed; for other codes the app stays open but this call has already
					// returned false.
					if( ConnectionResult.SERVICE_INVALID == finalResult )
					{
						ApagerApp.closeApp( context, false );
					}
				} );

				errord.show();
				return false;
			}
		}

		MyLogger.i( TAG, "OK : Gerät unterstützt Google Play Services" );
		return true;
	}
}
