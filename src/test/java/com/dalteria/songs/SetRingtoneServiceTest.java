/*
 * Runs SetRingtoneService on the intent the screens send, which carries an AudioItem, its asset
 * folder and a RingtoneManager type. It then checks four effects: the asset copied into the public
 * folder for that type, a MediaStore row flagged for the type, the system default set to that row,
 * and a RINGTONE_SET or ERROR broadcast. A Host.MediaStoreProvider registered under the MediaStore
 * authority keeps the inserted rows in a list the test can read.
 */
package com.dalteria.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder that holds track1.wav; it is sent as AUDIO_FOLDER and also read directly for
     * the expected bytes.
     */
    private static final String FOLDER = "Audio95366/playlist_529789_503402_95366";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingAnAssetTrackMakesItsCopyTheDefaultSoundOfTheType() throws Exception {
        List<ContentValues> mediaStore = new ArrayList<ContentValues>();
        // Rows are recorded in insertion order, so row i belongs to the i-th type set in the loop
        // below.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Host.MediaStoreProvider(mediaStore));
        AudioItem track = new AudioItem("track1.wav", "Track 1", "", TrackType.ASSET);
        // Three parallel arrays indexed by the same i: the sound type, its public storage folder
        // and its MediaStore flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // The bytes read here are what each copied file must match exactly.
        InputStream asset = app.getAssets().open(FOLDER + "/track1.wav");
        byte[] bytes = new byte[asset.available()];
        asset.read(bytes);

        for (int i = 0; i < types.length; i++) {
            setSound(track, types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            ContentValues row = mediaStore.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Track 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            // The first inserted row is expected to get id 1. For example, the alarm at i = 2 must
            // become the default with a URI ending in /3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedBroadcastsAnError() {
        // missing.wav is not in FOLDER, so the copy fails; the service must broadcast ERROR and
        // leave the alarm default unset.
        setSound(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Sends the intent the screens send (Audio95366.setRingtoneFromItem) and lets the service handle it. */
    private void setSound(AudioItem track, int type) {
        // The extra keys are spelled out in full and must match the names the service reads.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.dalteria.songs.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.dalteria.songs.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the file, the row and the
        // broadcast exist when setSound returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    /**
     * Only the action of the last broadcast is returned, which is what gets compared with the
     * service's constants.
     */
    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }
}
