/*
 * Lets the user pick an alarm sound, either through the system ringtone picker or from the mp3
 * files bundled under the "sounds" assets folder, and plays a chosen sound once on the alarm
 * stream. The system picker answers the calling activity with request code RINGTONE_RESULT. The
 * asset dialog answers through IAfterInternalRingtoneSet, and only after the positive button.
 * Asset URIs built by loadInternalRingtoneNames contain "android_asset", and testRingtone detects
 * that substring to reopen the file through the AssetManager. The player returned by testRingtone
 * belongs to the caller, who must release it.
 */
package org.lorrefen.apager.android2.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;

public class RingtoneHelper
{
    /**
     * Called only from the dialog's positive button, and only after the user has clicked an item.
     */
    public interface IAfterInternalRingtoneSet {
        void handleSet(RingtoneUriAndName newRingtone);
    }

    /**
     * Name is the asset file name with ".mp3" removed; it is also the text shown in the dialog
     * list, so it can be matched again as currentRingtoneName.
     */
    public static class RingtoneUriAndName {
        private Uri uri;
        private String name;

        public RingtoneUriAndName(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }

        public Uri getUri() {
            return uri;
        }

        public String getName() {
            return name;
        }
    }

	private static final String TAG = RingtoneHelper.class.getName();

    /**
     * The picked sound is not returned here; the calling activity's onActivityResult has to check
     * for this request code.
     */
    public static final int RINGTONE_RESULT = 2001;

	private Context context;

	public RingtoneHelper(Context context)
	{
		this.context = context;
	}

	public void chooseExternalRingtone (Activity activity,
										Uri currentRingtoneUri)
	{
		// Ringtone dialog selection
		Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
		intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false );
		intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL );
		intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString (R.string.choose_ringtone));
        if( currentRingtoneUri != null )
        {
        	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtoneUri );
		}
        else
        {
        	// The cast selects the Parcelable overload of putExtra; a bare null would make the
        	// call ambiguous.
        	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null );
		}

        // The chooser lets the user pick which picker app handles the request, and the result goes
        // back to the given activity.
        activity.startActivityForResult(Intent.createChooser(intent,
                                             context.getString (R.string.intent_chooser_ringtone)), RINGTONE_RESULT);
    }

    public void chooseInternalRingtone( String currentRingtoneName, IAfterInternalRingtoneSet afterRingtoneSetCallback )
    {
        // One-element arrays let the lambdas below change the selection, because lambdas may only
        // capture effectively final locals; they carry the last click to the OK handler.
        final Uri[] selectedUri = new Uri[1];
        final String[] selectedName = new String[1];

        // One preview player is shared by all clicks in this dialog and is released by either
        // button or by cancelling the dialog, so it cannot be reused afterwards.
        final MediaPlayer testPlayer = new MediaPlayer();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        HashMap<String, Uri> allInternalSounds = loadInternalRingtoneNames();

        // HashMap order is arbitrary, so the names are sorted to keep the list order and the
        // checked index stable.
        String[] ringtoneStringList = allInternalSounds.keySet().toArray( new String[]{} );
        Arrays.sort ( ringtoneStringList );

        // -1 shows no preselection; with sorted names ["bell", "chime", "horn"] and current
        // "chime" the loop sets 1. Preselection does not fill selectedUri, so OK without a click
        // leaves the setting unchanged.
        int checkedItem = -1;
        if( StringUtils.isNotBlank( currentRingtoneName ) )
        {
            for( int i = 0; i < ringtoneStringList.length; i++ )
            {
                if( ringtoneStringList[i].equals( currentRingtoneName ) )
                {
                    MyLogger.d( TAG, String.format( Locale.ENGLISH, "Found stored ringtone '%s' in list. Index is '%d'",
                            currentRingtoneName, i ) );
                    checkedItem = i;
                }
            }
        }

        // The cancel button and the cancel listener only free the preview player, so the callback
        // runs only for the positive button.
        builder.setTitle(R.string.choose_ringtone )
               .setPositiveButton ( R.string.activity_person_id_apply, (dialog, which) ->
               {
                   if( testPlayer.isPlaying() )
                   {
                       testPlayer.stop();
                       testPlayer.reset();
                   }
                   // Release frees the native player; the dialog's player is unusable after this,
                   // so each call of this method needs its own.
                   testPlayer.release();

                   // A null callback or no clicked item skips the callback and just logs.
                   if( selectedUri[0] != null  && afterRingtoneSetCallback != null )
                   {
                       afterRingtoneSetCallback.handleSet( new RingtoneUriAndName( selectedUri[0], selectedName[0] ) );
                   }
                   else
                   {
                       MyLogger.d( TAG, "Internal Ringtone not chosen" );
                   }
               })
               .setNegativeButton( R.string.dialog_cancel, (dialogInterface, i) ->
               {
                   if( testPlayer.isPlaying() )
                   {
                       testPlayer.stop();
                       testPlayer.reset();
                   }
                   testPlayer.release();
               })
               .setOnCancelListener( dialogInterface -> testPlayer.release() )
               .setSingleChoiceItems ( ringtoneStringList, checkedItem, (dialog, which) ->
               {
                   MyLogger.d( TAG, "Internal sound selected name: " + which );
                   selectedUri[0] = allInternalSounds.get( ringtoneStringList[ which ] );
                   MyLogger.d( TAG, "Internal sound selected uri : " + selectedUri[0] );
                   selectedName[0] = ringtoneStringList[ which ];

                   // Use them AFTER the dialog has been closed, using the OK button!
                   try
                   {
                       if( testPlayer.isPlaying() )
                       {
                           testPlayer.stop();
                       }
                       // Reset returns the player to the idle state, which setDataSource requires
                       // when switching from one preview to the next.
                       testPlayer.reset();

                       // The list name maps back to its asset, e.g. "bell" opens
                       // "sounds/bell.mp3".
                       AssetFileDescriptor afd = context.getAssets().openFd( "sounds/" + ringtoneStringList[ which ] + ".mp3" );
                       try
                       {
                           testPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                       }
                       finally
                       {
                           // The descriptor is closed right after setDataSource, also when that
                           // call throws.
                           afd.close();
                       }
                       // Prepare runs synchronously on the dialog's thread before playback starts.
                       testPlayer.prepare();
                       testPlayer.start();
                   }
                   catch (IOException e)
                   {
                       // A failed preview leaves the stored selection in place, so OK still
                       // applies it.
                       MyLogger.e( TAG, "Error playing or loading sound: " + ringtoneStringList[ which ], e );
                   }
               });

        // Create and show the dialog!
        AlertDialog ringtoneDialog = builder.create();
        ringtoneDialog.show();
    }

    /**
     * Maps the names of the mp3 files in the "sounds" assets folder (without extension) to their asset URIs.
     */
    private HashMap<String, Uri> loadInternalRingtoneNames()
    {
        HashMap<String, Uri> result = new HashMap<>();
        try
        {
            // List may return null, which is handled as "no sounds".
            String[] names = context.getAssets().list ( "sounds" );
            if( names != null )
            {
                for( String file : names )
                {
                    if( file.endsWith( ".mp3" ) )
                    {
                        // Replace drops every ".mp3" in the name, e.g. "bell.mp3" gives key "bell"
                        // and an android_asset URI ending in "sounds/bell.mp3".
                        result.put( file.replace( ".mp3", "" ), Uri.parse( "file:///android_asset/sounds/" + file ) );
                    }
                }
            }
        }
        catch( IOException e )
        {
            // On failure the map comes back empty and the dialog shows no items.
            Toast.makeText( context, "Internal sounds could not be loaded!", Toast.LENGTH_SHORT ).show();
        }
        return result;
	}

	/**
	 * Decides by substring alone, e.g. a media store URI with "/external/" in its path gives true
	 * and asset URIs give false; the uri must not be null.
	 */
	public boolean checkIfURINeedsPermission( Uri uri )
	{
		MyLogger.d( TAG, "Selected Ringtone URI: " + uri );

		// URIs pointing to external media need the storage permission
		return uri.toString().contains( "external" );
	}

	public void showPermissionRequiredDialog( Callable<Void> yesCallback )
	{
		ApagerApp.showDialogWithOkAndNeutralButtonAndAction ( context,
															  context.getString( R.string.dialog_read_external_storage_permission_explanation ),
															  yesCallback );
	}

	/**
	 * Plays the sound once and returns the started player, which the caller must release. On any
	 * failure the player is released and the exception is rethrown.
	 */
	public MediaPlayer testRingtone( Uri uri, MediaPlayer.OnCompletionListener completionListener ) throws Exception
	{
		MediaPlayer audioPlayer = new MediaPlayer();
		try
		{
		audioPlayer.setOnCompletionListener( completionListener );

		if( uri.toString().contains( "android_asset" ) )
		{
			// Internal assets
			String source = uri.toString();
			// Keeps the asset-relative path that openFd expects, e.g.
			// ".../android_asset/sounds/bell.mp3" becomes "sounds/bell.mp3"; without "sounds/"
			// indexOf gives -1 and substring throws, which ends in the release below.
			source = source.substring( source.indexOf( "sounds/" ) );
			AssetFileDescriptor afd = context.getAssets().openFd( source );
			try
			{
				audioPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
			}
			finally
			{
				afd.close();
			}
		}
		else
		{
			audioPlayer.setDataSource( context, uri );
		}

		// Both branches route playback to the alarm stream, before prepare, so the test sound uses
		// the alarm volume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			audioPlayer.setAudioAttributes( new AudioAttributes.Builder()
													.setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION )
													.setLegacyStreamType( AudioManager.STREAM_ALARM )
													.setUsage( AudioAttributes.USAGE_ALARM )
													.build() );
		}
		else
		{
			audioPlayer.setAudioStreamType( AudioManager.STREAM_ALARM );
		}

		audioPlayer.prepare();
		// Looping off lets the completion listener fire once when the sound ends.
		audioPlayer.setLooping( false );
		audioPlayer.start();
		}
		catch( Exception e )
		{
			audioPlayer.release();
			throw e;
		}

		return audioPlayer;
	}
}
