package org.lorrefen.apager.android2.ui.helper.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.services.SendPushTokenAndEmailToBackend;

public class FirebaseRegistrationService extends FirebaseMessagingService
{
	private static final String TAG = FirebaseRegistrationService.class.getName();

	@Override
	public void onNewToken( String newToken )
	{
		MyLogger.i( TAG, "onNewToken() Refreshed FCM token received" );

		// After refreshing the token, send it to the backend server with the API
		// We need to check, if there exists an entry for this application already
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		String pushToken = preferences.getString( "registration_id", "" );
		String userEmail = preferences.getString( "user_email", "" );

		// Only a device that already has a stored token and email is treated as registered; the
		// new token itself is what gets sent.
		if( StringUtils.isNotBlank( pushToken ) && StringUtils.isNotBlank( userEmail ) )
		{
			MyLogger.i( TAG, "Sending new Push Token to Backend after change" );

			try
			{
				SendPushTokenAndEmailToBackend pusher = new SendPushTokenAndEmailToBackend( getApplicationContext(), true );
				// The stored token is replaced only after the send returns; on an exception the
				// old value stays in preferences.
				pusher.doSendPushTokenAndEmailToServer( userEmail, newToken );

				// If everything worked OK, also then write out the token to shared preferences!
				preferences.edit()
						.putString( "registration_id", newToken )
						.apply();
			}
			catch( Exception e )
			{
				MyLogger.e( TAG, "Error while trying to update push token" ,e );
			}
		}
		else
		{
			MyLogger.d( TAG, "Not sending Push Token to Backend server, because device is not yet registered" );
		}
	}
}
