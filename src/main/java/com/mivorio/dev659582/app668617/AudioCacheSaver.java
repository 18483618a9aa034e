/*
 * Writes through AtomicFile. startWrite opens a new stream, finishWrite replaces the old file only
 * after the whole index is written, and failWrite drops a partial write so the previous file stays
 * readable. The FILENAME extra is echoed in the result so a receiver can tell which file was
 * saved.
 */
package com.mivorio.dev659582.app668617;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE index to the file named by FILENAME in the app's files and broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR if it cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev659582.app668617.extra.AUDIO_CACHE");
        // Starts as ERROR and is switched to SAVED only after finishWrite succeeds.
        Intent result = new Intent("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.ERROR");
        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            cache.writeTo(data);
            // Bytes still held in the buffer would be missing from the file if finishWrite came
            // first.
            data.flush();
            file.finishWrite(out);
            result.setAction("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.SAVED");
        } catch(IOException e) {
            // out is null when startWrite itself failed, and then there is no write to abandon.
            if(out != null)
                file.failWrite(out);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
