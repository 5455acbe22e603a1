/*
 * Handles each request on IntentService's worker thread. onHandleIntent reads the item, folder and
 * sound type from the extras, and copyTrack writes the file. Then a media store row flags the copy
 * for that sound type, and RingtoneManager makes the row's URI the default. Any IOException or
 * RuntimeException along the way sends ERROR instead of RINGTONE_SET. That includes a null item
 * from a missing extra.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A service which sets a playlist track as the phone's ringtone, notification sound or alarm sound: it copies the
 * track to the external storage folder of that sound type, adds the copy to the media store and makes it the
 * default sound of the type. Broadcasts RINGTONE_SET when done, ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM carries a Parcelable AudioItem, AUDIO_FOLDER the asset folder and RINGTONE_TYPE a
     * RingtoneManager TYPE_ constant; the last two names are broadcast actions.
     */
    static final String AUDIO_ITEM = "com.dalteria.songs.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.dalteria.songs.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.dalteria.songs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, and copyTrack then picks the Ringtones
        // folder.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyTrack(audioItem, folder, ringtoneType);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, audioItem.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one flag is true; any other type value leaves all
            // three false while its file still goes to the Ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider does not take the row; raising IOException
            // sends that case down the ERROR path too.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }

            // A SecurityException thrown here is a RuntimeException, so it also ends in the ERROR
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            sendBroadcast(new Intent(RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // The stack trace is the only detail kept; the ERROR broadcast carries no message.
            e.printStackTrace();
            sendBroadcast(new Intent(ERROR));
        }
    }

    /**
     * Copies the track (an asset in the playlist's folder, or a file on a server) into the external storage folder
     * of the sound type.
     */
    private File copyTrack(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        String location = audioItem.getLocation();
        // Notification and alarm types get their own public folders; every other type value falls
        // through to Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES);
        directory.mkdirs();
        File file = new File(directory, new File(location).getName());

        // Assets are opened under the folder when one is given, e.g. folder "rock" and location
        // "a.mp3" open "rock/a.mp3"; a null or empty folder uses the location alone. Other items
        // are read from the location as a URL.
        InputStream in = audioItem.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + location : location)
                : new URL(location).openStream();
        // The nested finally blocks close the output before the input, and close the input even
        // when the output file can't be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies 8192 bytes at a time until read returns -1.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
