/*
 * Checks that SetRingtoneService, given a local track and the ringtone type, registers the track
 * with a media provider, copies its bytes there and makes the new row the default ringtone. A fake
 * provider under the "media" authority answers the insert with a row URI, and the content
 * resolver's shadow captures whatever is written to that URI. A local-broadcast receiver collects
 * the outcome actions. The service's onHandleIntent runs directly on the test thread, and idling
 * the main looper afterwards delivers the queued local broadcasts before the assertions.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the device's MediaStore: it records the inserted audio row. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so the test can read the values after the provider has been used; it holds only
         * the last insert.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Appending "1" to the insert URI gives the row URI the resolver shadow has a stream
            // for, so the assertions expect the service to insert under the external audio media
            // collection.
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException();
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void trackSetAsRingtoneBecomesTheDefaultRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] audio = {1, 2, 3, 4, 5};
        File track = File.createTempFile("track", ".mp3");
        Files.write(track.toPath(), audio);
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/audio/media/1"), copy);

        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // The filter takes both outcomes, so a single success broadcast with no error is what the
        // size check proves.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(AudioItem.TrackType.FILE,
                track.getAbsolutePath(), "Bell", "", null, null, null, null, null, 0));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Called directly, so the service's work finishes synchronously on the test thread before
        // the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast: an error sent alongside the success would make the count 2.
        assertEquals(1, actions.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, actions.get(0));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals(Boolean.TRUE, FakeMediaStore.inserted.getAsBoolean(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
        // The five bytes written to the temp file must arrive unchanged in the stream registered
        // for the new row.
        assertArrayEquals(audio, copy.toByteArray());
    }
}
