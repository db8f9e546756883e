/*
 * Keeps an in-memory AudioCacheMap for one cache file at a time and hands work to other services
 * by intent: downloads go to FileDownloader, saving and loading to AudioCacheSaver and
 * AudioCacheLoader, and results for non-current files to AudioCacheUpdater. Four local broadcast
 * receivers registered in onCreate take their results, update the map and rebroadcast them. Map
 * status changes pass through statusListener, whose timestamp decides whether saveIfChanged
 * writes. A static filename-keyed map holds the AudioCacheMap handed to a save or read back after
 * a load. One save and one load are tracked by name, and started downloads hold the foreground
 * until their count reaches zero.
 */
package com.miravo.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance. It stays null until the first putCacheMap
     * with a non-empty name, and getCacheMap returns null until then. Being a ConcurrentHashMap,
     * it can be read and written from several threads without corrupting it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener set by setStatusCallback. statusListener calls it after
     * broadcasting, and only when it is not null.
     */
    private StatusListener statusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts downloads started by download(). Each receiver decrements it when a download it
     * tracks finishes, is cancelled or fails. It is clamped at zero, and on reaching zero the
     * service saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Start time of the last save whose SAVED result matched savingFile; zero until then.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts, and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped by statusListener on each status change, and by the loader receiver after a load is
     * taken in.
     */
    private long lastChangeTime;

    /**
     * Name of the cache file that cacheMap belongs to; empty until switchToFile. Each download
     * carries it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares the echoed value
     * with it to tell results for the current file from others.
     */
    String currentFile = "";
    /**
     * Name of the file AudioCacheLoader is reading, or empty. loadFile skips a second start for
     * the same name, and the loader receiver acts on plain results only when they match it.
     * onCreate sets it to empty.
     */
    private String loadingFile;
    /**
     * Name of the file being saved, or empty. While it is non-empty, loadFile defers loads, and
     * the saver receiver acts only on results whose filename matches it. It is null until onCreate
     * sets it to empty.
     */
    private String savingFile;
    /**
     * A load requested while a save was running. The saver receiver starts it once that save ends,
     * however it ends.
     */
    private String pendingLoad = "";
    /**
     * Keys with a download in progress. The set is created on first add and set back to null when
     * it empties, so null means none. Because it is a set, adding a key twice keeps one entry.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached to every AudioCacheMap this service adopts. It turns the map's delete results into
     * a DELETED broadcast, or into an error broadcast whose message is the unable_to_delete_file
     * string with the path filled in.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key,path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener is already set here while
     * statusListener below is still null. onCreate attaches statusListener to this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to the current map as its statusListener. lastChangeTime is stamped before the
     * broadcast and the callback, so anything they trigger already sees the change as unsaved.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key,status);
            if (AudioCacheService.this.statusCallback != null) {
                AudioCacheService.this.statusCallback.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * A null or empty filename does nothing. A null cache removes the entry for that name instead
     * of storing it. The shared map is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the notfound_ flag for this file from the service's private preferences. It returns
     * false when the name is empty or the flag was never set. The name must not be null.
     */
    static boolean isNotFound(Context context, String file) {
        if (file.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_"+file,false);
            }
        }
        return false;
    }

    /**
     * Sets the notfound_ flag for the file to true in the service's private preferences. apply()
     * writes to disk in the background, while later reads in this process see the new value at
     * once.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+file,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times come from System.currentTimeMillis. lastChangeTime starts at zero and
     * lastSaveTime is set only when a save completes, to the time that save started, so any status
     * change before the first save, or during a save, counts as unsaved.
     */
    private boolean hasChangedSinceSave() {
        // Example: a status changes at 1000 ms while a save that started at 900 ms is running.
        // When that save reports SAVED, lastSaveTime becomes 900. Since 1000 > 900 this stays
        // true, so the next saveIfChanged writes again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves cacheMap under currentFile. startSaving ignores the call while currentFile is empty or
     * while a save of that same file is in flight.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFile,cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a file that is already being saved. A save of a
     * different file replaces savingFile, so the saver receiver then acts only on that newer
     * file's result. The map is stored in the static map under the filename before the saver
     * starts, because the intent carries only the filename.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename,cache);
            i.putExtra("com.miravo.songs.lasthits.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts the saver as a foreground service from API 26 on, and as a
            // plain service before that.
            ContextCompat.startForegroundService(this,i);
        }
    }

    /**
     * Built once on the audio_cache channel created in onCreate, then reused. Callers change its
     * content text and progress on this shared builder, so each build reflects the last values
     * set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The status travels as its enum name, which CacheItem.Status.valueOf turns back into a
     * status, as the SET_ITEM action in onStartCommand does.
     */
    final void broadcastStatus(String filename, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.STATUS",status.name());
        i.putExtra("com.miravo.songs.lasthits.extra.FILE",filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no message. It is used for save and load
     * failures and for downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FILE","");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the key and a message. Listeners tell
     * the two apart by whether ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.ERROR_MESSAGE",message);
        i.putExtra("com.miravo.songs.lasthits.extra.FILE",key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The DELETED, DOWNLOADING and DOWNLOADED broadcasts all carry the key as FROM_URI and the
     * local file path as TO_PATH.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FROM_URI",uri);
        i.putExtra("com.miravo.songs.lasthits.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when the downloader reports that a download for a key this service knows about has
     * started.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FROM_URI",uri);
        i.putExtra("com.miravo.songs.lasthits.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by both the downloader receiver and the updater receiver when a download ends.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FROM_URI",uri);
        i.putExtra("com.miravo.songs.lasthits.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent only after the saver's SAVED result has matched savingFile.
     */
    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads. The broadcast carries only the filename,
     * so listeners cannot tell the two apart from it.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.miravo.songs.lasthits.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * If the static map already holds a map for filename, that map becomes current: it gets this
     * service's listeners, and with merge true the current map is merged into it when it is a
     * different object. Otherwise a new map is made current, stored under filename, and a load is
     * started. currentFile is set last in both cases.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap acm = getCacheMap(filename);
        if (acm == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // The loader's LOADED result arrives later, by which time currentFile equals filename.
            // The loader receiver then calls switchToFile again with merge true.
            loadFile(filename);
        } else {
            acm.deleteListener = deleteListener;
            acm.statusListener = statusListener;
            if (merge && cacheMap != null && acm != cacheMap) {
                acm.merge(cacheMap);
            }
            cacheMap = acm;
        }
        currentFile = filename;
    }

    /**
     * False when the key is null, when no set exists, or when the key is not in it.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Always saves the current cacheMap, whatever filename is given, so giving another name stores
     * the current map under that name.
     */
    final void saveFile(String filename) {
        startSaving(filename,cacheMap);
    }

    /**
     * Null or empty names do nothing, and a load of a file that is already loading is ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && savingFile != null && savingFile.length() > 0) {
            // A save is in flight; the saver receiver starts this load when it ends.
            pendingLoad = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent i = new Intent(this,AudioCacheLoader.class);
            i.putExtra("com.miravo.songs.lasthits.extra.FILENAME",filename);
            // loadingFile is set before the service starts so the loader receiver can match the
            // result. A queued pendingLoad for this name is then dropped, since that load is now
            // running.
            loadingFile = filename;
            startService(i);
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Holds a single callback: a new one replaces the old, and null detaches it.
     */
    public final void setStatusCallback(StatusListener callback) {
        statusCallback = callback;
    }

    /**
     * These map setters do nothing once onDestroy has cleared cacheMap.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key,status);
        }
    }

    public final void setProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key,value);
        }
    }

    public final void markDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key,isDownloaded);
        }
    }

    /**
     * Acts only when a map exists, the key is non-empty, ConnectionCheck.isAvailable is true and
     * the map marks the key downloaded; otherwise it returns false. If the stored file exists, it
     * is deleted asynchronously, and once the outcome arrives the map is updated and DELETED or an
     * error is broadcast. If the file is already gone, the entry is reset with no broadcast. An
     * empty path changes nothing. True is returned in all these cases.
     */
    public final boolean delete(String key) {
        if (cacheMap != null && key != null
                && key.length() > 0 && ConnectionCheck.isAvailable()
                && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that time.
                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(key,false);
                                cacheMap.setStatus(key,CacheItem.Status.READY);
                                broadcastDeleted(key,path);
                            } else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    fdt.execute(path);
                    return true;
                } else {
                    // The file is already gone, so only the entry is reset: it becomes not
                    // downloaded and READY.
                    cacheMap.setDownloaded(key,false);
                    cacheMap.setStatus(key,CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true without starting anything when the key is already pending. It also returns true
     * when the key is cached, overwrite is false and the file exists, sending ALREADY_IN_CACHE
     * instead. It returns false when there is no map, the key is empty, or
     * ConnectionCheck.isAvailable is false. A cached entry whose file is missing falls through to
     * a new download.
     */
    public final boolean download(String key, boolean overwrite, boolean playOnDownloaded, PendingIntent intent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.miravo.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.miravo.songs.lasthits.extra.FROM_URI", key);
                    i.putExtra("com.miravo.songs.lasthits.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            if (ConnectionCheck.isAvailable()) {
                // The foreground is entered for each download that is started. The counter comes
                // down only when a downloader or updater broadcast for a tracked key arrives, and
                // it is clamped back to zero there.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // The entry is marked QUEUED and given a fresh path under the map's directory,
                // which is created if missing. This happens before the intent is built from that
                // stored path.
                cacheMap.setStatus(key,CacheItem.Status.QUEUED);
                String path = cacheMap.getDirectory();
                File dir = new File(path);
                dir.mkdirs();
                path = cacheMap.createPath(key);
                cacheMap.setPath(key,path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.miravo.songs.lasthits.extra.FROM_URI", key);
                i.putExtra("com.miravo.songs.lasthits.extra.TO_PATH", cacheMap.getPath(key));
                i.putExtra("com.miravo.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.miravo.songs.lasthits.extra.AUTOPLAY",playOnDownloaded);
                // The current cache filename travels with the download, so its results can later
                // be matched to the map they belong to even if another file is current by then.
                i.putExtra("com.miravo.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.miravo.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    i.putExtra("com.miravo.songs.lasthits.extra.AUTOPLAY_INTENT", intent);
                }
                i.putExtra("com.miravo.songs.lasthits.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.miravo.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(i);
                // startService and the receivers both run through the main thread, so the key is
                // already pending before any result of this download can be handled.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: it keeps an existing cached file, does not autoplay and passes no
     * PendingIntent.
     */
    public final boolean startDownload(String key) {
        return download(key,false,false,null);
    }

    /**
     * After onDestroy these getters return an empty item, false, or an empty path instead of
     * touching a map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCachedFile(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Runs before any start command or bind is delivered. Everything else relies on the
        // broadcast manager, the notification channel, the map listeners and the receivers set up
        // here.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Establish Notification Channels (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the download notification needs a channel. This one has low
            // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // A map that is missing, or that is the shared AudioCacheMap.EMPTY instance, is replaced,
        // so listeners are never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Set here because statusListener was not yet initialized when the cacheMap field was
        // built.
        cacheMap.statusListener = statusListener;

        // Listens for the downloader's five result actions. It is registered once per instance and
        // onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miravo.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miravo.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miravo.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miravo.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miravo.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // Resetting to empty rather than null is what lets loadFile's non-empty test see
                // that no save is running.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                // loadingFile starts empty, so the first loadFile for any name goes ahead.
                loadingFile = "";
            }
        }

        // Updater results arrive for downloads whose cache file was not current when they
        // finished.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action, and START does nothing beyond bringing the service up.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so no
     * restart delivers a null intent here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miravo.songs.lasthits.AudioCache.action.START")) {

        } else if (action.equals("com.miravo.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveFile
            // does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED, the save runs only when hasChangedSinceSave is true.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }

        } else if (action.equals("com.miravo.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Another file is switched to; the current one is read again.
            if (filename != null && !filename.equals(currentFile)) {
                // switchToFile either adopts an in-memory map for the name or starts a load.
                // loadFile on the current name rereads it, and the in-memory entries are merged
                // into the result when LOADED arrives.
                switchToFile(filename, false);
            } else {
                loadFile(filename);
            }

        } else if (action.equals("com.miravo.songs.lasthits.AudioCache.action.SET_ITEM")) {
            String status = intent.getStringExtra("com.miravo.songs.lasthits.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a name that is not a
                // CacheItem.Status constant, so STATUS must be an exact enum name, as
                // broadcastStatus sends.
                setStatus(intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI"), CacheItem.Status.valueOf(status));
            }

        } else if (action.equals("com.miravo.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.AUTOPLAY",false);
            PendingIntent pi = intent.getParcelableExtra("com.miravo.songs.lasthits.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI gives a null key, which download rejects by returning false.
            download(key,overwrite,autoplay,pi);

        } else if (action.equals("com.miravo.songs.lasthits.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
            // delete rejects a null or empty key.
            delete(key);

        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown.
     * saveIfChanged runs while cacheMap is still set, and because savingFile was just reset, a
     * save of the same file already in flight is started again. The listeners are detached last,
     * since the map can stay reachable through the static map after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles AudioCacheUpdater results, keyed by KEY with the file in PATH. A SAVED result fires
     * the autoplay PendingIntent when AUTOPLAY is set and broadcasts DOWNLOADED, even for keys
     * that are not pending. CANCELLED and ERROR broadcast nothing and only release a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miravo.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miravo.songs.lasthits.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.miravo.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            // send throws CanceledException once the PendingIntent has been
                            // cancelled. The exception is caught and ignored so the bookkeeping
                            // below still runs.
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException cancel) {

                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key,path);
                        // The same release step recurs in every finishing path of both download
                        // receivers: drop the key, decrement, and at zero or below clamp to zero,
                        // save any changes and remove the foreground notification. Example: two
                        // downloads give a count of 2. The first to end leaves 1 and keeps the
                        // foreground; the second reaches 0 and stops it.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.miravo.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miravo.songs.lasthits.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only results for the file named in savingFile count, so results for a save that a later one
     * replaced are ignored. Every outcome clears savingFile and starts any deferred load, but only
     * SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the start time of this save makes hasChangedSinceSave false until
                    // the next status change. Changes that arrive while a save is running carry a
                    // later time than this, so they are saved again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // savingFile is already empty, so this load starts instead of being
                        // deferred again. pendingLoad is cleared afterwards even when loadFile
                        // skipped the name because it was already loading.
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a result as a merge of another file
     * into the current map. Without that flag, results count only when they match the current file
     * or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean merged = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.MERGE_AND_DELETE",false);
                    if (merged) {
                        // For a merge, the other file's loaded map takes in the current map and
                        // becomes current under currentFile. The source is then dropped: its file
                        // in the app's private storage is deleted, it is marked not found, and its
                        // static entry is removed.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cacheMap && cacheMap != null) {
                                    loaded.merge(cacheMap);
                                }
                                cacheMap = loaded;
                                // If currentFile is empty, putCacheMap ignores this call and the
                                // merged map is held only in cacheMap.
                                putCacheMap(currentFile, cacheMap);

                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of deleting the merged source file is ignored.
                                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    fdt.execute(path);
                                }
                                markNotFound(AudioCacheService.this,filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping lastChangeTime makes hasChangedSinceSave true, so the
                                // next saveIfChanged writes the merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is taken in only if its file is still current. switchToFile
                        // with merge true adopts whatever map the static map holds under that name
                        // and merges the in-memory entries into it.
                        if (filename.equals(currentFile)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                final boolean merged = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.MERGE_AND_DELETE",false);
                // A missing merge source is only flagged as not found. A missing plain load is
                // reported as a generic error, and only when it matches loadingFile.
                if (merged) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.miravo.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.FILENAME");
                final boolean merged = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.MERGE_AND_DELETE",false);
                // Errors in a merge load are dropped silently. A plain load error that matches
                // loadingFile clears it and broadcasts a generic error.
                if (!merged) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. isCurrent compares the cache filename carried by the
     * download with currentFile, and a result touches the in-memory map when it is current or the
     * map already holds the key. A DOWNLOADED result for another file is also passed to
     * AudioCacheUpdater, so one result can update both the current map and that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miravo.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // A result with no AUDIO_CACHE_FILENAME is never current, so it relies on the key
            // already being in the map.
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if ("com.miravo.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.miravo.songs.lasthits.extra.TO_PATH");
                    cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
                    // The key is added whether or not download() already added it. activeDownloads
                    // is not raised here.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri,path);
                }
            }
            // This starts a second if chain, but an intent has a single action, so at most one
            // branch across both chains runs.
            if ("com.miravo.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.miravo.songs.lasthits.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.miravo.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.miravo.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException cancel) {
                                }
                            }
                        }
                        // Decided before the key is removed below, because the removal would make
                        // isPendingDownload false.
                        boolean decActiveDownloads = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file that is not current, the updater is started with all of the
                    // downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT. The cache
                    // filename, key and path are added on top. Nothing is started when any of
                    // those three is empty.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.miravo.songs.lasthits.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            Intent i = new Intent("com.miravo.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.miravo.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.miravo.songs.lasthits.extra.KEY", fromUri);
                            i.putExtra("com.miravo.songs.lasthits.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.miravo.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the foreground notification, not the map. The text is the
                // last path segment after '/' or, if there is none, after '\\'. For
                // "/cache/a/song.mp3" it is "song.mp3", and a path without separators is shown
                // whole.
                String fromUri = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    long progressValue = intent.getLongExtra("com.miravo.songs.lasthits.extra.PROGRESS_BYTES",0);
                    long progressMax = intent.getLongExtra("com.miravo.songs.lasthits.extra.TOTAL_BYTES",0);
                    String path = intent.getStringExtra("com.miravo.songs.lasthits.extra.TO_PATH");
                    String filenameString = "";
                    if (path != null) {
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filenameString = path.substring(lastSlash + 1);
                        } else {
                            filenameString = path;
                        }
                    }
                    // Byte counts are cast to int for setProgress. Posting under the same id used
                    // by startForeground replaces the foreground notification in place.
                    Notification notification = getNotificationBuilder().setContentText(filenameString).setProgress((int)progressMax,(int)progressValue,false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.miravo.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    // A cancelled download gets the CANCELLED status and is released without any
                    // broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean decActiveDownloads = isCurrent || isPendingDownload(fromUri);
                    if (decActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miravo.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.miravo.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    // A failed download gets the ERROR status and an error broadcast, and is then
                    // released the same way as a cancellation.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.miravo.songs.lasthits.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in ERROR_MESSAGE, with the key in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean decActiveDownloads = isCurrent || isPendingDownload(fromUri);
                    if (decActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
