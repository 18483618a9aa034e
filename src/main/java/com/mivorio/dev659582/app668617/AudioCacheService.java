/*
 * Keeps a URL-keyed audio cache map for the app, answers cache queries for it, and hands loading,
 * saving and downloading to background services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader) through explicit intents. Three inner receivers, registered in onCreate and
 * unregistered in onDestroy, take those services' result broadcasts, update the map and
 * rebroadcast them as AudioCache.broadcast.* actions. Switching cache files goes through shared
 * state: queueFile records the new name in pendingFileName and saves the current file, then the
 * saver receiver calls loadCache for the pending name. The loader receiver swaps in the loaded map
 * and sets loadedFileName. Status changes on the map are forwarded both as a STATUS_CHANGE
 * broadcast and to the optional external listener.
 */
package com.mivorio.dev659582.app668617;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Этот сервис предоставляет кэширование музыки и предоставляет
 * запросы о статусе и состоянии кэша.
 */
public class AudioCacheService extends Service implements CacheAdapter {
    /**
     * Имя файла, который загружен в настоящее время
     */
    private String loadedFileName = "";

    /**
     * Имя файла, который ожидает загрузку
     */
    private String pendingFileName = "";

    /**
     * Set true when saveCache starts a save; cleared by each saver reply that matches, and in
     * onCreate and onDestroy.
     */
    private boolean saving;
    /**
     * Name of the save in progress. saveCache uses it to drop a repeat request for the same file,
     * and the saver receiver uses it to accept only replies for that file. It is reset to "" when
     * idle.
     */
    private String saveFileName;
    /**
     * Non-null only while registered. onCreate registers it only when it is null, and onDestroy
     * unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Set true when loadCache starts a load; cleared by any matching loader reply.
     */
    private boolean loading;
    /**
     * Name of the load in progress. loadCache compares against it to skip duplicate requests, and
     * the loader receiver ignores replies whose FILENAME differs from it.
     */
    private String loadFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Backing map that every CacheAdapter method delegates to. The loader receiver replaces it
     * with the map it receives, and onDestroy sets it to null. saveCache and the loader receiver
     * cast it to AudioCacheMap, so it must always hold that type.
     */
    private CacheAdapter cache;

    /**
     * External observer. The wrapper listener installed on the map reads this field on every
     * change, so replacing it takes effect without reinstalling the wrapper.
     */
    private CacheListener listener;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * service.
     */
    private final Handler handler = new Handler();

    /**
     * Creating a map here lets queries work before onCreate runs. onCreate replaces it only if it
     * is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * Each query delegate returns a neutral fallback when cache is null, which is the case after
     * onDestroy: NONE for status, "" for strings, false for checks and CacheItem.empty() for
     * items.
     */
    @Override
    public final CacheStatus getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }

    /**
     * Setters do nothing when cache is null, so status updates that arrive after onDestroy are
     * dropped without an exception.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, int progress, CacheStatus status) {
        if(cache != null)
            cache.setStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheStatus status) {
        if(cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setPath(String key, String path) {
        if(cache != null)
            cache.setPath(key, path);
    }

    @Override
    public final void setFinished(String key, boolean finished) {
        if(cache != null)
            cache.setFinished(key, finished);
    }

    /**
     * Stores the listener on the service, not on the map. The map's own listener is the forwarding
     * wrapper set up in onCreate and in the loader receiver.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Загружает указанный файл кэша. После загрузки файла сообщение
     * широковещательно передаётся в {@code AudioCache.broadcast.LOADED}.
     *
     * @param filename имя файла для загрузки
     */
    final void loadCache(final String filename) {
        // Проверка правильности
        if(filename == null || filename.length() <= 0) return;
        if(cache == null) return;
        // Only a repeat of the same filename is rejected. A load for a different name overwrites
        // loadFileName, so the older load's reply no longer matches and is ignored.
        if(filename.equals(loadFileName)) // It's currently loading?
            return;

        // Запустить загрузку кэша в фоновом сервисе
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        // The loader's reply carries a FILENAME extra, and the receiver compares that extra with
        // loadFileName.
        loadIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
        loading = true;
        // Set before startService so that any reply that comes back can be matched against it.
        loadFileName = filename;
        // If the file being loaded was also the pending one, the pending request is cleared below,
        // so the saver receiver will not load it a second time.
        startService(loadIntent);

        // Очистка отложенных запросов на этот файл
        if(filename.equals(pendingFileName))
            pendingFileName = "";

    }

    /**
     * Сохраняет указанный файл кэша. После сохранения файла сообщение
     * широковещательно передаётся в {@code AudioCache.broadcast.SAVED}.
     *
     * @param filename имя файла для сохранения
     */
    private void saveCache(final String filename) {
        // Проверка корректности входов и состояния
        if(filename == null || filename.length() <= 0) return;
        if(cache == null) return;
        // Blocks a second save of the same file while one is running. A save of a different file
        // still starts and replaces saveFileName.
        if(filename.equals(saveFileName)) // Сохранение файла в настоящее?
            return;

        // Запустить сохранение кэша в фоновом сервисе
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The whole map is sent to the saver service as a Parcelable extra; the cast fails if
        // cache is any other CacheAdapter.
        saveIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUDIO_CACHE",
                (AudioCacheMap) cache);
        saveIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
        saving = true;
        // Recorded so the saver receiver accepts replies only for this file.
        saveFileName = filename;
        startService(saveIntent);
    }

    /**
     * Требует нового кэшируемого файла. Если запрошен другой файл, чем загруженный,
     * то сохранить старый кэш и затем загрузить запрошенный кэш.
     *
     * @param newFileName имя файла для кэширования
     */
    public final void queueFile(final String newFileName) {
        // Validate input length
        if(newFileName.length() <= 0) return;

        // newFileName must be non-null, because length() is called on it. Example: with "a.dat"
        // loaded, queueFile("b.dat") sets pendingFileName to "b.dat" and saves "a.dat"; when SAVED
        // arrives, the saver receiver calls loadCache("b.dat"). loadedFileName changes only after
        // that load reports LOADED.
        if(loadedFileName == null || loadedFileName.length() == 0) {
            // Поскольку нет файла в настоящее время, начать загрузку запрошенного файла
            loadCache(newFileName);
        } else if(!newFileName.equals(loadedFileName)) {
            // Требуется новый файл, поэтому начинается сохранение текущего файла
            pendingFileName = newFileName;
            // Loading is deferred until the save reply arrives, so the current map is written out
            // before a loaded map replaces it.
            saveCache(loadedFileName);
        } else {
            // Новый файл такой, как текущий файл, поэтому игнорировать его...
            pendingFileName = "";
        }
    }

    /**
     * загрузить файл аудио.
     *
     * @param url указанный url, из которого должен загрузить файл.
     * @param overwrite принудительное перезаписывание существующего файла.
     * @param autoplay автоматическое воспроизведение аудио файла.
     * @return true, если запрос на скачивание был принят, false, если нет.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        // Rejects the request when there is no map or no URL. The caller gets false and nothing is
        // broadcast.
        if(cache == null || url == null || url.length() <= 0) {
            return false;
        }

        // Проверка для файла в кэше
        if(!overwrite && cache.isCached(url)) {
            // A cache hit also requires the file to exist on disk. If the file is missing,
            // execution falls through and the file is downloaded again to a freshly generated
            // path.
            String path = cache.getPath(url);
            if((new File(path)).exists()) {
                // A hit is answered at once with an ALREADY_IN_CACHE broadcast carrying the path
                // and the autoplay flag, and no download service is started.
                cache.setStatus(url, CacheStatus.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
                cachedIntent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", path);
                cachedIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", autoplay);
                sendBroadcast(cachedIntent);
                return true; // Файл уже в кэше, загрузка не нужна
            }
        }

        // This check comes after the cache-hit branch, so an existing cached file is still
        // reported when storage is unavailable.
        if(!CachePreferences.isStorageAvailable()) {
            return false;
        }

        // QUEUED marks the entry until the downloader's DOWNLOADING broadcast moves it on.
        // cancelDownload does nothing for entries in this state.
        cache.setStatus(url, CacheStatus.QUEUED);

        // Убедитесь, что каталог назначения для файла существует
        (new File(cache.getCacheDirectory())).mkdirs();

        // Сгенерировать путь к файлу в каталоге кэша
        String path = cache.generatePath(url);
        // The generated path is stored in the map before the download starts. The next line reads
        // it back from the map for the TO_PATH extra.
        cache.setPath(url, path);

        // Начать услугу для загрузки файла fromURI toPath
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
        serviceIntent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", cache.getPath(url) );
        serviceIntent.putExtra("com.mivorio.dev659582.app668617.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", autoplay);
        serviceIntent.putExtra("com.mivorio.dev659582.app668617.extra.OVERWRITE", false);
        // List of response MIME types passed to the downloader as unacceptable; here it holds only
        // text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.mivorio.dev659582.app668617.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(serviceIntent);

        // True means the request was handed to the downloader, not that the file exists.
        // Completion comes back through FileDownloaderReceiver.
        return true;
    }

    /**
     * Отмена загрузки аудио файла
     * @param url запрошенный url аудио файла.
     */
    public final void cancelDownload(String url) {
        if(cache == null || url == null || url.length() <= 0) {
            return;
        }

        // Проверка для файла в кэше
        CacheStatus status = cache.getStatus(url);
        // Only an entry in DOWNLOADING gets a CANCEL intent; QUEUED and every other status lead to
        // no action. The CANCELLED status is set later by the downloader receiver, not here.
        if(status != CacheStatus.QUEUED) {
            if(status == CacheStatus.DOWNLOADING) {
                // Explicit intent with a CANCEL action and no data URI, sent to the same
                // FileDownloader service; FROM_URI tells it which transfer to stop.
                Intent intent = new Intent("com.mivorio.dev659582.app668617.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Удалить указанный URL-адрес аудио файла
     * @param url аудио файл для удаления
     * @return true, если запрос на удаление был принят, false, если нет.
     */
    public final boolean deleteFile(final String url) {
        // Returns false when there is no URL or map, when storage is unavailable, or when the URL
        // is not cached; nothing is changed in those cases.
        if(cache == null || url == null || url.length() <= 0) {
            return false;
        } else if(!CachePreferences.isStorageAvailable()) {
            return false;
        } else if(!cache.isCached(url)) {
            return false;
        }

        final String path = cache.getPath(url);
        // An empty or null stored path skips both branches but still returns true.
        if(path != null && path.length() > 0) {
            // When the file exists, deletion runs asynchronously through DeleteTask, and the map
            // is updated only in the callback. The method returns true before the deletion has
            // finished.
            if((new File(path)).exists()) {
                DeleteCallback callback = new DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if(success) {
                            // On success the entry stays in the map, is marked unfinished and set
                            // to READY, and then DELETED is broadcast with the URL and the path.
                            cache.setFinished(url, false);
                            cache.setStatus(url, CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            // The failure message is built from a string resource formatted with
                            // the path and sent as an ERROR broadcast for this URL.
                            broadcastError(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                DeleteTask task = new DeleteTask(callback);
                task.execute(path);
            } else {
                // A file already missing from disk gets the same map update as a successful
                // delete, but no DELETED broadcast is sent.
                cache.setFinished(url, false);
                cache.setStatus(url, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Generic error with an empty FILE and no message. Loader and saver failures use it, and so do
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent errIntent = new Intent();
        errIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILE", "");
        sendBroadcast(errIntent);
    }

    final void broadcastError(String url, String errorMessage) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE", errorMessage);
        errIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILE", url);
        sendBroadcast(errIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, so receivers have to map it back by name.
     */
    final void broadcastStatusChange(String url, CacheStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev659582.app668617.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILE", url);
        sendBroadcast(statusIntent);
    }

    /**
     * Used only by the loader and saver receivers, with the cache file name in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent cancIntent = new Intent();
        cancIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.CANCELLED");
        cancIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
        sendBroadcast(cancIntent);
    }

    /**
     * Inner class, so it reads and changes the service's load state directly. It is registered in
     * onCreate for the LOADED, CANCELLED and ERROR loader actions.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Получены намерения загрузки из бэкэнда
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                // Replies for any file other than the one currently loading are ignored, including
                // replies from a superseded load.
                if(filename != null && filename.equals(loadFileName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the current one outright. Any entries in the old map
                    // that were not saved are no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev659582.app668617.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The freshly received map is a different object from the one onCreate set up,
                    // so the same forwarding wrapper is installed on it here.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String url, CacheStatus status) {
                            broadcastStatusChange(url, status);
                            if(listener != null) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });

                    // Сообщить о загрузке кэша
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);

                    // Load state is cleared only after LOADED has been rebroadcast. For CANCELLED
                    // and ERROR below, loadedFileName and the current map stay unchanged.
                    loading = false;
                    loadFileName = "";
                }
            }
            else if("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Получена отмена загрузки на бэкэнде
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                if(filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadFileName = "";
                }
            }
            else if("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Получен аудио, который не удалось загрузить из бэкэнда
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                if(filename != null && filename.equals(loadFileName)) {
                    broadcastError();

                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Each outcome, whether SAVED, CANCELLED or ERROR, ends the save
     * and then continues a pending queueFile switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Получение аудио сохранено из бэкэнда
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                // Only the reply for the save in progress is accepted; replies for other names are
                // dropped.
                if(filename != null && filename.equals(saveFileName)) {
                    // Сообщить о сохранении кэша
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                    saving = false;
                    saveFileName = "";

                    // Если ожидается другой файл кэша, загрузить его сейчас
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache already clears pendingFileName when the names match. The reset
                        // on the next line also covers the early returns in loadCache, such as a
                        // null cache.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Получена отмена сохранения на бэкэнде
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                if(filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);

                    saving = false;
                    saveFileName = "";

                    // Если ожидается другой файл кэша, загрузить его сейчас
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // A cancelled save still goes on to load the pending file, in the same way
                        // as a successful save.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Получение аудио не удалось сохранить на бэкэнд
                String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
                if(filename != null && filename.equals(saveFileName)) {
                    broadcastError();

                    saving = false;
                    saveFileName = "";

                    // Если ожидается другой файл кэша, загрузить его сейчас
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        // The switch also goes ahead after a failed save, so the pending file is
                        // loaded even though the current map was not written.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps the downloader's progress broadcasts onto cache status and rebroadcasts them as
     * AudioCache actions. It uses cache without a null check, so it relies on being unregistered
     * in onDestroy before cache is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev659582.app668617.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
                // URLs that are not in the current map are ignored, for example after a loaded map
                // has replaced the one that queued the download.
                if(url != null && url.length() > 0 && cache.contains(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.TO_PATH");
                    cache.setStatus(url, CacheStatus.DOWNLOADING);

                    Intent dlIntent = new Intent();
                    dlIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.DOWNLOADING");
                    dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dlIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
                    dlIntent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", path);
                    sendBroadcast(dlIntent);
                }
            }

            // This is a separate if, not an else-if, but DOWNLOADING and DOWNLOADED are different
            // actions, so at most one branch runs for any intent.
            if("com.mivorio.dev659582.app668617.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
                if(url != null && url.length() > 0 && cache.contains(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.TO_PATH");
                    // The entry is marked finished before its status becomes DOWNLOADED, so a
                    // listener reacting to that status already sees the finished flag.
                    cache.setFinished(url, true);
                    cache.setStatus(url, CacheStatus.DOWNLOADED);
                    // The autoplay flag is taken from the downloader's broadcast, which received
                    // it in the DOWNLOAD intent.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false);
                    Intent dlIntent = createDownloadedIntent(url, path, autoplay);
                    sendBroadcast(dlIntent);
                }
            } else if("com.mivorio.dev659582.app668617.FileDownloader.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
                if(url != null && url.length() > 0 && cache.contains(url)) {
                    // Only the status changes here. The CANCELLED AudioCache action is sent solely
                    // for cache-file operations, so download cancellation is visible only through
                    // the status change.
                    cache.setStatus(url, CacheStatus.CANCELLED);
                }
            } else if("com.mivorio.dev659582.app668617.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
                if(url != null && url.length() > 0 && cache.contains(url)) {
                    cache.setStatus(url, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the URL; otherwise the
                    // generic error with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errIntent = new Intent();
                        errIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.ERROR");
                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errIntent.putExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE", errorMessage);
                        errIntent.putExtra("com.mivorio.dev659582.app668617.extra.FILE", url);
                        sendBroadcast(errIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Keeps a map that is already usable, and replaces only a missing one or the shared EMPTY
        // instance.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Installs the wrapper that turns each status change into a STATUS_CHANGE broadcast and
        // then notifies the external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String url, CacheStatus status) {
                broadcastStatusChange(url, status);
                if(listener != null) listener.onStatusChanged(url, status);
            }
        });

        // Each of the three receivers is registered only when its field is null, so a repeated
        // onCreate does not register it twice.
        if(downloaderReceiver == null) {
            IntentFilter filterDown = new IntentFilter("com.mivorio.dev659582.app668617.FileDownloader.broadcast.DOWNLOADED");
            filterDown.addAction("com.mivorio.dev659582.app668617.FileDownloader.broadcast.DOWNLOADING");
            filterDown.addAction("com.mivorio.dev659582.app668617.FileDownloader.broadcast.CANCELLED");
            filterDown.addAction("com.mivorio.dev659582.app668617.FileDownloader.broadcast.ERROR");
            filterDown.addCategory(Intent.CATEGORY_DEFAULT);

            // Регистратор для приема сообщений из фонового сервиса
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filterDown);
            }
        }

        if(saverReceiver == null) {
            // Создание фильтра намерений для приема сообщений от сервиса сохранения
            IntentFilter filterSaved = new IntentFilter("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.SAVED");
            filterSaved.addAction("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.CANCELLED");
            filterSaved.addAction("com.mivorio.dev659582.app668617.AudioCacheSaver.broadcast.ERROR");
            filterSaved.addCategory(Intent.CATEGORY_DEFAULT);

            // Регистратор для приема сообщений из фонового сервиса
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                // Регистратор широковещательного приемника для прослушивания намерений нового бэкэнда
                registerAppReceiver(saverReceiver, filterSaved);
                // Save state is reset together with registration, so a leftover saveFileName
                // cannot block a new save.
                saving = false;
                saveFileName = "";
            }
        }

        if(loaderReceiver == null) {
            // Создание фильтра намерений для приема сообщений от сервиса загрузки
            IntentFilter filterLoaded = new IntentFilter("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.LOADED");
            filterLoaded.addAction("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.CANCELLED");
            filterLoaded.addAction("com.mivorio.dev659582.app668617.AudioCacheLoader.broadcast.ERROR");
            filterLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            // Регистратор для приема сообщений от фонового сервиса
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                // Регистратор широковещательного приемника для прослушивания других аудио-фоновых сервисных сообщений.
                registerAppReceiver(loaderReceiver, filterLoaded);
                // Load state is reset together with registration, so a leftover loadFileName
                // cannot block a new load.
                loading = false;
                loadFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }

        // All receivers are unregistered before the final save below, so this instance never
        // handles that save's reply.
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // Сохранение последнего кэша, если он не пуст
        saveCache(loadedFileName);

        // The listener is detached and cache set to null only after saveCache has run, because
        // saveCache returns early when cache is null. saveCache also skips the save when
        // loadedFileName is empty.
        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent that has an action; an unrecognized action falls through and
        // does nothing.
        final String action = intent.getAction();
         if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.START")) {
            // Ничего не делать, только запуск сервиса
        } else if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE request without a filename uses the same fixed default
            // file name.
            if(filename == null || filename.length() == 0)
                filename = "com.mivorio.dev659582.app668617_cache.dat";
            saveCache(filename);
        } else if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.mivorio.dev659582.app668617_cache.dat";
            loadCache(filename);
        } else if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.SET_ITEM")) {
            // Это действие не обрабатывается
        } else if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev659582.app668617.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false);
            // The accepted or rejected result of download and deleteFile is dropped here; callers
            // learn the outcome only from broadcasts.
            download(url, overwrite, autoplay);
        } else if(action.equals("com.mivorio.dev659582.app668617.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
            deleteFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it. Older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds the DOWNLOADED rebroadcast with the source URL, the local path and the autoplay flag,
     * using the same extra keys as ALREADY_IN_CACHE.
     */
    private Intent createDownloadedIntent(String url, String path, boolean autoplay) {
        Intent dlIntent = new Intent();
        dlIntent.setAction("com.mivorio.dev659582.app668617.AudioCache.broadcast.DOWNLOADED");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", url);
        dlIntent.putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", path);
        dlIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", autoplay);
        return dlIntent;
    }
}
