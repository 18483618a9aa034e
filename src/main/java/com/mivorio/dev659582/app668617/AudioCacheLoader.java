package com.mivorio.dev659582.app668617;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache index from the file named by FILENAME in the app's files and
 * broadcasts it in AudioCacheLoader.broadcast.LOADED, or ERROR if the file cannot be read.
 * A file that does not exist yet gives an empty index.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.ERROR");
        try {
            AudioCacheMap cache;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new AtomicFile(new File(getFilesDir(), filename)).openRead()));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch(FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev659582.app668617.extra.AUDIO_CACHE", cache);
        } catch(IOException e) {
            // ERROR is broadcast
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
