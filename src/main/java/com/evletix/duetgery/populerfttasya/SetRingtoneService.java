/*
 * Each request runs on the IntentService worker thread. It reads the track, asset folder and sound
 * type from the intent, picks the public directory for that type, stores the bytes and a
 * media-store row whose IS_* flags match the type, then makes that row the type's default. From
 * API 29 the row is inserted first and the bytes are streamed into it; on older versions the file
 * is written into the directory first and its path recorded. Success and any IOException or
 * RuntimeException each end in one local broadcast.
 */
package com.evletix.duetgery.populerfttasya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds it to the media store as
 * that kind of sound, with its bytes in the shared folder for that sound, and sets it as the
 * default. Sends RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.evletix.duetgery.populerfttasya.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Alarm and notification get their own folders; every other type value uses the
            // ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored file keeps the last segment of the track's uri, so a uri ending in
            // /songs/duet.mp3 gives duet.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // For duet.mp3 the extension is mp3, which maps to audio/mpeg; an unknown or absent
            // extension gives null and falls back below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            File file = null;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the shared folder and takes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // mkdirs is needed because the public folder may not exist yet; its result is
                // ignored, and a folder that still cannot be made shows up as an IOException from
                // the FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Before API 29 the table is chosen from the written file's path; from API 29 the row
            // always goes into the external audio table, which allocates the file.
            Uri uri = getContentResolver().insert((file != null) ? MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath())
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row means the media store refused the insert, which is reported like any
            // other save failure.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_save, name));
            }
            if (file == null) {
                try {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy leaves no empty sound behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
            // Runs only after the bytes are in place on both paths, so the default never points at
            // an entry with no audio.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // The default category is added so that receivers registered with a filter that lists it
        // still match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: an asset under the folder, a file, or a URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder prefixes the asset name only when it is non-empty: folder audio with uri
            // duet.wav opens audio/duet.wav.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.source == AudioItem.Source.FILE) {
            return new FileInputStream(item.uri);
        }
        // Any source other than an asset or a file is treated as a URL and read over the network
        // on this worker thread.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // copy owns both streams: they are closed in finally even when a read or write throws.
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // read does not return 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
