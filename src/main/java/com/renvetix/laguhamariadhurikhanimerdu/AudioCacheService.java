/*
 * Keeps a map of audio cache entries keyed by source URI, and hands downloads, deletions and
 * saving or loading of that map to other started services, then turns their broadcast replies back
 * into state changes and its own AudioCache broadcasts. Callers either use the AudioCacheStore
 * methods, which forward to the current map, or send action intents that onStartCommand
 * dispatches. The three inner receivers are registered in onCreate and match each reply to its
 * request by URI or by the file name recorded when the request was sent. A load requested while a
 * save is running waits in pendingLoadFile until the saver replies. onDestroy writes the map back
 * to the file it was last loaded from.
 */
package com.renvetix.laguhamariadhurikhanimerdu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as an AudioCacheStore by delegating each store method to the map held in cache, so bound
 * clients and the service's own logic see the same entries.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Listener supplied by a client; the callback installed on the map broadcasts each status
     * change first and then forwards it here, and a null value just skips the forwarding.
     */
    private AudioCacheStore.CacheCallback callback;
    private final Handler handler = new Handler();

    /**
     * The map that holds all entry state: it starts as a new AudioCacheMap, is replaced by the
     * parcelled map when a load completes, and is null after onDestroy, which is why every
     * delegating method checks it.
     */
    AudioCacheStore cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * These flags are set when a load or save request is sent and cleared when a matching reply
     * arrives or the receiver is registered or unregistered; saving is what makes loadCache defer
     * a load.
     */
    private boolean loading;
    private boolean saving;
    /**
     * These hold the file name the outstanding load or save was sent for, and replies naming any
     * other file are ignored, so only the newest request of each kind is tracked.
     */
    private String loadingFile;
    private String savingFile;

    /**
     * The file the current map was last loaded from; onDestroy saves back to it, and while it is
     * empty that save is skipped by the guard in saveCache.
     */
    String cacheFileName = "";
    /**
     * A load held back while a save runs; empty means no load is waiting.
     */
    String pendingLoadFile = "";

    @Override
    public final CacheItem getItem(String fromUri) {
        // Without a map, lookups return neutral defaults (an empty item, an empty string, false or
        // NONE) instead of failing.
        return cache!=null?cache.getItem(fromUri):CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache!=null?cache.getCacheDirectory():"";
    }

    @Override
    public final void setCallback(AudioCacheStore.CacheCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        // Setters are silently dropped when there is no map, for example after onDestroy.
        if(cache!=null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemState(String fromUri, int progress, CacheItem.State status) {
        if(cache!=null) {
            cache.setItemState(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.State status) {
        if(cache!=null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if(cache!=null) {
            cache.setFilePath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if(cache!=null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache!=null?cache.contains(fromUri):false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache!=null?cache.isCached(fromUri):false;
    }

    @Override
    public final CacheItem.State getStatus(String fromUri) {
        return cache!=null?cache.getStatus(fromUri):CacheItem.State.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache!=null?cache.getFilePath(fromUri):"";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache!=null?cache.getFileName(fromUri):"";
    }

    @Override
    public final String createFilePath(String fromUri) {
        return cache!=null?cache.createFilePath(fromUri):"";
    }

    // Local Methods

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false and does nothing when there is no map, the URI is null or empty, or
        // storage is unavailable. A true result means either the file was found in the cache or a
        // download was handed to FileDownloader, not that it has finished.
        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            // Reuse is only tried when overwrite is false. For example, download(u, false, true)
            // for a cached URI whose file still exists sets READY and broadcasts ALREADY_IN_CACHE
            // with AUTOPLAY true, and no download starts. If the file was removed from disk,
            // execution falls through and a fresh download is queued.
            if(!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if(new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.State.READY);
                    Intent local = new Intent();
                    local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
                    local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", toPath);
                    local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", autoplay);
                    sendBroadcast(local);
                    return true;
                }
            }
            // Status becomes QUEUED first. The cache directory is created so the target path can
            // be written, and a newly generated path is stored in the map before the intent reads
            // it back.
            if(StorageChecker.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.State.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
                intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", cache.getFilePath(fromUri));
                // The request carries an audio accept header and lists text/html as an
                // unacceptable type for FileDownloader.
                intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Progress and outcome arrive later as FileDownloader broadcasts, which
                // FileDownloaderReceiver handles.
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a generic error broadcast with an empty FILE extra and no message, for cases where no
     * specific text is available.
     */
    final void broadcastError() {
        Intent local = new Intent();
        local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILE", "");
        sendBroadcast(local);
    }

    /**
     * Called for each status change the map reports through the callback set in onCreate or after
     * a load; the state is sent as its enum name.
     */
    final void broadcastStatus(String fromUri, CacheItem.State status) {
        Intent local = new Intent();
        local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.STATUS_CHANGE");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.STATUS", status.name());
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILE", fromUri);
        sendBroadcast(local);
    }

    final void saveCache(String filename) {
        // Skips empty names, a missing map and a repeated request for the file already being
        // saved. A save for a different name replaces savingFile, so after that only the newer
        // save's reply is recognised.
        if (filename != null && filename.length() > 0 && cache!=null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map is sent as a parcelable extra, so cache must be an AudioCacheMap or
            // the cast throws ClassCastException.
            intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
            // The busy state is set before the saver starts, so a load that arrives in the
            // meantime is deferred by loadCache.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    final void loadCache(String filename) {
        // A repeated request for the file that is already loading is ignored.
        if (filename != null && filename.length() > 0 && cache!=null && !filename.equals(loadingFile)) {
            if (saving) {
                // Runs once the saver reports back, so the map is not replaced while being written.
                pendingLoadFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Once the load has started, a waiting request for the same file is cleared so it is
            // not replayed when a save finishes.
            if(filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or the URI is
     * not cached. Otherwise it returns true at once, before any background deletion finishes, and
     * also when the stored path is empty and nothing is done.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean result = true;
        if(cache!=null && fromUri!=null && fromUri.length()>0 && StorageChecker.isAvailable() && cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if(filePath!=null && filePath.length()>0) {
                // An existing file is deleted by a DeleteTask with the outcome delivered to
                // onResult; until then the entry stays marked downloaded.
                if(new File(filePath).exists()) {
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // On success the entry stays in the map but is marked not downloaded
                            // with status READY, and DELETED is broadcast with the old path. The
                            // service's own setters are used here, so a map that became null in
                            // the meantime is skipped rather than dereferenced.
                            if (success) {
                                setDownloaded(fromUri, false);
                                setStatus(fromUri, CacheItem.State.READY);
                                Intent local = new Intent();
                                local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.DELETED");
                                local.addCategory(Intent.CATEGORY_DEFAULT);
                                local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
                                local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", filePath);
                                sendBroadcast(local);
                            } else {
                                // On failure the entry is left unchanged and an ERROR broadcast
                                // carries a localised message naming the path.
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                Intent local = new Intent();
                                local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.ERROR");
                                local.addCategory(Intent.CATEGORY_DEFAULT);
                                local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ERROR_MESSAGE", message);
                                local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILE", fromUri);
                                sendBroadcast(local);
                            }
                        }
                    }).execute(filePath);
                } else {
                    // A file already missing from disk gets the same state change as a successful
                    // delete, but synchronously and without a DELETED broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.State.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Reports a cancelled save or load by its file name.
     */
    final void broadcastCancelled(String filename) {
        Intent local = new Intent();
        local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
        sendBroadcast(local);
    }

    // Broadcast Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns FileDownloader reports into map updates and AudioCache broadcasts. Each branch
            // ignores a missing or empty URI and any URI the map does not contain, such as one
            // dropped when a load replaced the map.
            final String action = intent.getAction();
            String fromUri;
            String toPath;
            if ("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH");
                        // Status moves from QUEUED to DOWNLOADING, and the target path from the
                        // report is passed on.
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        Intent local = new Intent();
                        local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.DOWNLOADING");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
                        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", toPath);
                        sendBroadcast(local);
                    }
                }
            }
            if ("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH");
                        // The downloaded flag is set before the status, so code acting on the
                        // DOWNLOADED status already finds the flag true. AUTOPLAY defaults to
                        // false when the report does not carry it.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", false);
                        Intent local = new Intent();
                        local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.DOWNLOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI", fromUri);
                        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.TO_PATH", toPath);
                        local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", autoplay);
                        sendBroadcast(local);
                    }
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(cache.contains(fromUri)) {
                        // A cancel only changes the entry's status; this branch sends no
                        // AudioCache broadcast of its own.
                        cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                    }
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    if(cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.State.ERROR);
                        // A message from the downloader is forwarded together with the URI;
                        // without a message the generic broadcastError is sent, which carries
                        // neither.
                        String error = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ERROR_MESSAGE");
                        if(error!=null && error.length()>0) {
                            Intent local = new Intent();
                            local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.ERROR");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.ERROR_MESSAGE", error);
                            local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILE", fromUri);
                            sendBroadcast(local);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on replies for the file named in savingFile. Whether the save succeeded,
            // was cancelled or failed, it clears the busy state and then starts any load that was
            // waiting for this save.
            final String action = intent.getAction();
            String filename;
            if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent local = new Intent();
                    local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
                    sendBroadcast(local);
                    saving = false;
                    savingFile = "";
                    // saving is already false at this point, so loadCache starts the deferred load
                    // instead of deferring it again.
                    if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile!=null && pendingLoadFile.length()>0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on replies for the file named in loadingFile; replies for any other file
            // name are dropped.
            final String action = intent.getAction();
            String filename;
            if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Remembered so that onDestroy saves the map back to the file it came from.
                    cacheFileName = filename;
                    // The whole map is replaced by the one the loader sent, so every entry and
                    // state held before the load is discarded.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUDIO_CACHE");
                    if(filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    // The new map gets the same forwarding callback that onCreate put on the old
                    // one; without it, its status changes would neither be broadcast nor reach the
                    // client callback.
                    cache.setCallback(new CacheCallback() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.State status) {
                            broadcastStatus(fromUri, status);
                            if(callback!=null) {
                                callback.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent local = new Intent();
                    local.setAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.broadcast.LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME", filename);
                    sendBroadcast(local);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // On cancel or error the current map stays in use and only the busy state is
                    // cleared.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    // Service Methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing map or the AudioCacheMap.EMPTY instance is replaced by a new map, so the
        // callback below is not installed on EMPTY.
        if(cache==null || cache==AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change the map reports is broadcast as STATUS_CHANGE and then passed to the
        // client callback if one is set.
        cache.setCallback(new CacheCallback() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.State status) {
                broadcastStatus(fromUri, status);
                if(callback!=null) {
                    callback.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only once per instance. The matching busy flag is reset with
        // it, because no earlier request can still report to this receiver. Only senders holding
        // the app's signature permission reach the receivers, so other apps cannot change the cache.
        if (downloaderReceiver == null) {
            // One filter covers all four downloader reports; onReceive tells them apart by action.
            IntentFilter filter = new IntentFilter("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerReceiver(downloaderReceiver, filter, "com.renvetix.laguhamariadhurikhanimerdu.permission.AUDIO_CACHE", null);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerReceiver(saverReceiver, filter, "com.renvetix.laguhamariadhurikhanimerdu.permission.AUDIO_CACHE", null);
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renvetix.laguhamariadhurikhanimerdu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerReceiver(loaderReceiver, filter, "com.renvetix.laguhamariadhurikhanimerdu.permission.AUDIO_CACHE", null);
            loading = false;
            loadingFile = "";
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
        // back to the default cache file name when none is given, and unlisted actions are
        // ignored.
        final String action = intent.getAction();
        if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.renvetix.laguhamariadhurikhanimerdu_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.renvetix.laguhamariadhurikhanimerdu_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.renvetix.laguhamariadhurikhanimerdu.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.renvetix.laguhamariadhurikhanimerdu.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means Android does not recreate the service after its process is killed
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first and their busy state is reset, so no reply to an
        // earlier request is handled any more and saveCache below is not blocked by an old
        // savingFile.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Saves the map to the file it was last loaded from while cache is still set; if
        // cacheFileName is empty, nothing is saved. The saver's reply is no longer received
        // because its receiver is already gone.
        saveCache(cacheFileName);
        if(cache!=null) {
            // Detaching the callback stops this map from triggering further broadcasts. After
            // cache is set to null, every store method returns its default.
            cache.setCallback(null);
        }
        cache = null;
    }

}
