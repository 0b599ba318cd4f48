/*
 * Runs magazine downloads as a bound Android service and reports their progress through one shared
 * notification and an optional listener. startDownload builds a MagazineDownload for each magazine
 * id, starts side downloads such as thumbnails, index and text XML, and keeps the download in
 * mMagazineDownloadMap. The download reports back through the ProgressUpdate methods here, which
 * update the per-id progress maps and the notification and then forward each event to the
 * listener. An interrupted download moves to a separate map, and a connectivity receiver
 * registered in onCreate resumes the paused ones once the network returns. A temp table row is
 * deleted when a magazine stops, fails or completes and is written again on resume; a download
 * table row records each completed magazine.
 */
package com.zenratra.keosklib.magazine.download.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.CoverXmlDownloader;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexXmlDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements ProgressUpdate so that its callbacks can update the notification and bookkeeping
 * before each event is forwarded to mProgressUpdate.
 */
public class MagazineDownloadService extends Service implements ProgressUpdate {
    private static final String LOG_TAG = MagazineDownloadService.class.getSimpleName();

    private final IBinder mBinder = new MagazineDownloadBinder();

    private DownloadInterface mDownloadDatabase;
    private TempInterface mTempInterface;
    /**
     * Active downloads keyed by magazine id. A key here means a download is running, and
     * startDownload refuses to start a second download for the same id.
     */
    private HashMap<String, MagazineDownload> mMagazineDownloadMap;
    /**
     * Latest file total per magazine id. These values are summed across all ids to set the maximum
     * of the single notification progress bar.
     */
    private HashMap<String, Integer> mTotalDownload;
    /**
     * Latest progress value per magazine id. These values are summed to set the current position
     * of the notification progress bar.
     */
    private HashMap<String, Integer> mDownloadProgress;
    /**
     * One id for the shared notification, so every download posts, updates and cancels the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 10;
    private NotificationManager mNotifyManager;
    private Notification mNotification;
    /**
     * Optional outside listener. When it is null, events are handled only inside this service.
     */
    private ProgressUpdate mProgressUpdate = null;
    private Intent mIntent;
    /**
     * Downloads that reported an interruption, held here until connectivity returns.
     */
    private HashMap<String, MagazineDownload> mMagazineDownloadInteruptedMap;
    private ConnectionMonitor mConnectionReceiver;
    /**
     * Maps a magazine id to the id returned by startTimeTrackingEvent, so the same event can be
     * stopped when the download completes, stops or is interrupted.
     */
    private HashMap<String, String> mTimeTrackEventsHolder;

    /**
     * True from a no-connectivity broadcast until the next broadcast that finds a working
     * connection. Only that change from lost to restored triggers resumes.
     */
    private boolean mConnectionLost;

    /**
     * Incremented in onCreate once for each created service instance.
     */
    public static int sInstanceCount = 0;

    /**
     * Receives connectivity broadcasts. It records a loss once, and on the first broadcast after a
     * loss that shows a working connection, it resumes each paused interrupted download.
     */
    private class ConnectionMonitor extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    if (!mConnectionLost) {
                        mConnectionLost = true;
                        Log.i(LOG_TAG, "connection lost");
                    }
                }
                else {
                    // The broadcast alone is not taken as proof of a connection.
                    // Util.checkForInternetConnection must also succeed; otherwise mConnectionLost
                    // stays true and the next broadcast tries again.
                    if (Util.checkForInternetConnection()) {
                        if (mConnectionLost) {
                            mConnectionLost = false;
                            Log.i(LOG_TAG, "connection reestablished");

                            if (!mMagazineDownloadInteruptedMap.isEmpty()) {
                                Iterator myIterator = mMagazineDownloadInteruptedMap.entrySet().iterator();
                                while (myIterator.hasNext()) {
                                    HashMap.Entry<String, MagazineDownload> mapEntry = (HashMap.Entry<String, MagazineDownload>)myIterator.next();
                                    String magId = mapEntry.getKey();
                                    MagazineDownload magDownload = mapEntry.getValue();
                                    // Only paused downloads are resumed. The temp row is written
                                    // back and the download is returned to the active map before
                                    // resumeDownload runs, so its progress callbacks pass the map
                                    // check in updateProgress.
                                    if (magDownload.isDownloadPaused()) {
                                        mTempInterface.insert(magId, magDownload.getOwnerId(), magDownload.getMagazineSize());
                                        mMagazineDownloadMap.put(mapEntry.getKey(), mapEntry.getValue());
                                        magDownload.resumeDownload(magId);
                                    }
                                }
                                // The map is cleared after the loop instead of removing entries
                                // inside it, which would break the entry iterator. Entries that
                                // were not paused are dropped here as well.
                                mMagazineDownloadInteruptedMap.clear();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returned from onBind. A bound client calls getService to reach this instance and then calls
     * startDownload, stopDownload or setProgressUpdateListener on it directly.
     */
    public class MagazineDownloadBinder extends Binder {
        public MagazineDownloadService getService() {
            return MagazineDownloadService.this;
        }
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        sInstanceCount++;
        Log.e(LOG_TAG, "service created");
        super.onCreate();

        mTimeTrackEventsHolder = new HashMap<>();

        // The download DAO records completed magazines, and the temp DAO holds rows for magazines
        // still in progress.
        mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this);
        DatabaseManager.getInstance().getDAOFactory().getUsersDAO(this);
        mTempInterface = DatabaseManager.getInstance().getDAOFactory().getTempDAO(this);

        mMagazineDownloadMap = new HashMap<>();
        mTotalDownload = new HashMap<>();
        mMagazineDownloadInteruptedMap = new HashMap<>();
        mDownloadProgress = new HashMap<>();
        // Tapping the notification opens the cover manager. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing instance in the task by closing the activities above it.
        mIntent = CoverManagerStartup.getCoverManagerIntent(this);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mConnectionReceiver = new ConnectionMonitor();
        mConnectionLost = false;
        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as the service.
        startMonitoringConnection();
    }

    @Override
    public void onDestroy() {
        Log.e(LOG_TAG, "service destroyed");
        // cancelAllMagazineDownloads is skipped when no download is active.
        if (mMagazineDownloadMap != null && mMagazineDownloadMap.size() != 0) {
            cancelAllMagazineDownloads();
        }
        stopMonitoringConnection();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(LOG_TAG, "service bound");
        return mBinder;
    }

    /**
     * Starts a download only for a non-null item whose magazine id is not already active; a
     * repeated call for the same id does nothing. On MediaNotMountedException it returns before
     * any tracking, side download or notification is started.
     */
    @SuppressLint("NewApi")
	public void startDownload(CoverItem coverItem, MagazineContent magazineContent) {

        if (coverItem != null) {
            if (mMagazineDownloadMap != null) {
                if (mMagazineDownloadMap.get(coverItem.getMagId()) == null) {
                    MagazineDownload magazineDownload;
                    try {
                        magazineDownload = new MagazineDownload(
                                this,
                                coverItem.getTitle(),
                                coverItem.getMagId(),
                                coverItem.getOwnerId(),
                                this,
                                coverItem.getDownloadSize()
                        );
                    }
                    catch (Paths.MediaNotMountedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The tracking id is stored before the download begins, so each later end path
                    // (complete, stop, interrupt or destroy) can close it.
                    mTimeTrackEventsHolder.put(
                            coverItem.getMagId(),
                            TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.DOWNLOAD_MAGAZINE, coverItem.getTitle()));

                    // Side downloads start before the main download, and their outcome does not
                    // affect it. Their results are only logged or ignored.
                    downloadThumbnails(coverItem.getMagId(), coverItem.getOwnerId());

                    if (coverItem.hasIndex()) {
                        downloadIndexXml(coverItem);
                        downloadIndex(coverItem.getMagId(), coverItem.getOwnerId());
                    }

                    if (coverItem.hasEarlierIssues()) {
                        downloadPreviousIssuesXml(coverItem);
                    }

                    downloadMagazineSearchXml(coverItem);
                    downloadMagazineTextOnlyXml(coverItem);

                    // The map entry and the notification are added after downloadMagazine is
                    // called. Until the put, updateProgress ignores any report for this id.
                    magazineDownload.downloadMagazine(magazineContent);
                    mMagazineDownloadMap.put(coverItem.getMagId(), magazineDownload);
                    // The notification is rebuilt on each start, so its count text shows the new
                    // number of active downloads.
                    createNotification();
                }
            }
        }
    }

    public void setProgressUpdateListener(ProgressUpdate progressUpdate) {
        mProgressUpdate = progressUpdate;
    }

    /**
     * The temp row is deleted even when no active download exists for magId. An interrupted
     * download that is stopped is not resumed when the connection returns.
     */
    public void stopDownload(String magId) {
        if (magId != null) {
            mTempInterface.delete(magId);
            mMagazineDownloadInteruptedMap.remove(magId);
            if (mMagazineDownloadMap.get(magId) != null) {
                mMagazineDownloadMap.get(magId).stopDownload();
                mMagazineDownloadMap.remove(magId);
            }
            mDownloadProgress.remove(magId);
            mTotalDownload.remove(magId);
            if (mNotifyManager != null) {
                mNotifyManager.cancel(NOTIFICATION_ID);
            }
            TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), true);
            mTimeTrackEventsHolder.remove(magId);
        }

    }

    /**
     * Builds the notification from download_notification_layout and shows the active-download
     * count. FLAG_NO_CLEAR keeps a clear-all action from removing it, and FLAG_AUTO_CANCEL
     * dismisses it when tapped.
     */
    private void createNotification() {
        mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
        mNotification = new Notification(R.drawable.ic_launcher, null, System.currentTimeMillis());
        mNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
        remoteView.setTextViewText(R.id.download_notification_title, "Magazine Download");
        remoteView.setTextViewText(R.id.download_notification_magazine_number, String.valueOf(mMagazineDownloadMap.size()));
        mNotification.contentView = remoteView;
        mNotification.contentIntent = pendingIntent;
        mNotifyManager.notify(NOTIFICATION_ID, mNotification);
    }


    /**
     * Sums the latest progress of every tracked magazine. For example, progress values of 3 and 5
     * for two ids give a bar position of 8.
     */
    private int calculateProgress() {
        int calculatedProgress = 0;
        Iterator myIterator = mDownloadProgress.entrySet().iterator();
        while (myIterator.hasNext()) {
            HashMap.Entry pairs = (HashMap.Entry)myIterator.next();
            calculatedProgress += (Integer) pairs.getValue();
        }
        return calculatedProgress;
    }

    /**
     * Sums the file totals the same way. Totals of 10 and 20 give a maximum of 30, so with the
     * progress above the bar reads 8 of 30.
     */
    private int calculateTotalDownload() {
        int nrOfFilesToDownload = 0;
        Iterator myIterator = mTotalDownload.entrySet().iterator();
        while (myIterator.hasNext()) {
            HashMap.Entry pairs = (HashMap.Entry)myIterator.next();
            nrOfFilesToDownload += (Integer) pairs.getValue();
        }
        return nrOfFilesToDownload;
    }

    /**
     * Reuses the notification object built by createNotification and posts it again under the same
     * id, which replaces the visible notification.
     */
    private void updateNotificationProgress() {
        mNotification.contentView.setProgressBar(R.id.download_notification_progress, calculateTotalDownload(), calculateProgress(), false);
        mNotification.contentView.setTextViewText(R.id.download_notification_magazine_number, String.valueOf(mMagazineDownloadMap.size()));
        mNotifyManager.notify(NOTIFICATION_ID, mNotification);
    }


    @Override
    public void updateProgress(String magId, int progress, int filesToDownload) {
        // Reports for ids that are not in the active map are dropped, including late reports that
        // arrive after a stop or an interruption.
        if (mMagazineDownloadMap.get(magId) != null) {
            mDownloadProgress.put(magId, progress);
            mTotalDownload.put(magId, filesToDownload);
            updateNotificationProgress();
            if (mProgressUpdate != null) {
                mProgressUpdate.updateProgress(magId, progress, filesToDownload);
            }
        }
    }

    @Override
    public void magazineDownloadInterupted(String magId) {
        // Both branches delete the temp row and cancel the notification. When this is the only
        // active download, the first branch also empties the progress maps.
        if (mMagazineDownloadMap.size() == 1) {
            mDownloadProgress.clear();
            mTotalDownload.clear();
            mNotifyManager.cancel(NOTIFICATION_ID);
            mTempInterface.delete(magId);
        }
        else {
            mTempInterface.delete(magId);
            mDownloadProgress.remove(magId);
            mTotalDownload.remove(magId);
            mNotifyManager.cancel(NOTIFICATION_ID);
        }

        if (mMagazineDownloadMap.get(magId) != null) {
            // The download is parked here so ConnectionMonitor can resume it. Its tracking event
            // is closed below and is not reopened on resume.
            mMagazineDownloadInteruptedMap.put(magId, mMagazineDownloadMap.get(magId));
        }

        if (mTimeTrackEventsHolder.get(magId) != null) {
            TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), true);
            mTimeTrackEventsHolder.remove(magId);
        }

        mMagazineDownloadMap.remove(magId);
        if (mProgressUpdate != null) {
            mProgressUpdate.magazineDownloadInterupted(magId);
        }
    }

    @Override
    public void magazineDownloadComplete(String magId, int downloadedSize) {


        // Records the finished magazine for the active user and then drops its temp row.
        mDownloadDatabase.insert(DatabaseFacade.getActiveUserID(this), magId, downloadedSize);
        mTempInterface.delete(magId);
        // Progress and the notification are reset only when this was the last active download. If
        // other downloads are still active, the notification stays up.
        if (mMagazineDownloadMap.size() == 1) {
            mDownloadProgress.clear();
            mTotalDownload.clear();
            mNotifyManager.cancel(NOTIFICATION_ID);
        }

        if (mTimeTrackEventsHolder.get(magId) != null) {
            // The event is closed with false here, while stop, interruption and destroy pass true.
            TrackingManager.getInstance().stopTimeTrakingEvent(mTimeTrackEventsHolder.get(magId), false);
            mTimeTrackEventsHolder.remove(magId);
        }

        mMagazineDownloadMap.remove(magId);
        if (mProgressUpdate != null) {
            mProgressUpdate.magazineDownloadComplete(magId, downloadedSize);
        }
    }

    /**
     * There is nothing to update locally for a restart, so the event is only forwarded.
     */
    @Override
    public void magazineDownloadRestarted(String magId) {
        if (mProgressUpdate != null) {
            mProgressUpdate.magazineDownloadRestarted(magId);
        }
    }


    /**
     * Fetches the previous-issues XML for the item's group into the cache directory. The result is
     * only logged, and nothing waits for it.
     */
    private void downloadPreviousIssuesXml(CoverItem coverItem) {
        if (coverItem != null) {
            String xmlLink = Util.getPreviousIssuesUrl(coverItem.getGroupExternalId());
            CoverXmlDownloader downloader = new CoverXmlDownloader(getCacheDir(), this);
            downloader.downloadXml(xmlLink, new BaseDataDownloadListener<CoverItemList>() {

                @Override
                public void onDownloadComplete(CoverItemList data, boolean memoryCacheHit) {
                    Log.w(LOG_TAG, "Past issues download completed succesfuly");
                }

                @Override
                public void onDownloadAbort(boolean cancelled, String errorMessage) {
                    Log.w(LOG_TAG, "Failed to download past issues xml");
                }
            });
        }
    }

    /**
     * Follows the same fire-and-forget pattern for the index XML, keyed by magazine id. Only a
     * successful download is logged.
     */
    private void downloadIndexXml(CoverItem coverItem) {
        if (coverItem != null) {
            IndexXmlDownloader downloader = new IndexXmlDownloader(getCacheDir(), this);
            downloader.downloadXml(Util.getMagazineContentXmlUrl(coverItem.getMagId()), new BaseDataDownloadListener<IndexItemList>() {

                @Override
                public void onDownloadComplete(IndexItemList data, boolean memoryCacheHit) {
                    Log.w(LOG_TAG, "Index xml download completed succesfuly");
                }
            });
        }
    }

    /**
     * Fetches the search XML with MagazineTextXmlDownloader and logs only a successful download.
     */
    private void downloadMagazineSearchXml(CoverItem coverItem) {
        if (coverItem != null) {
            MagazineTextXmlDownloader searchXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
            searchXmlDownloader.downloadXml(Util.getMagazineSearchPath(coverItem.getMagId()), new BaseDataDownloadListener<TextXmlMap>() {

                @Override
                public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                    Log.w(LOG_TAG, "Search xml download completed succesfuly");
                }
            });
        }
    }

    /**
     * Uses the same downloader type as the search XML but a different path, for the text-only
     * view.
     */
    private void downloadMagazineTextOnlyXml(CoverItem coverItem) {
        if (coverItem != null) {
            MagazineTextXmlDownloader textXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
            textXmlDownloader.downloadXml(Util.getMagazineTextViewPath(coverItem.getMagId()), new BaseDataDownloadListener<TextXmlMap>() {

                @Override
                public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                    Log.w(LOG_TAG, "Text only xml download completed succesfuly");
                }
            });
        }
    }


    /**
     * Skipped when the thumbnails folder already has content, so starting the same magazine again
     * does not fetch the zip a second time. If the medium is not mounted, thumbnails are skipped
     * without stopping the magazine download.
     */
    private void downloadThumbnails(String magId, int ownerId) {
        try {
            File thumbnailsDir = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_THUMBNAILS, magId) + File.separator);
            if (Paths.getFolderContentCount(thumbnailsDir) == 0) {
                downloadAndExtractZip(Util.getThumbnailsZipFileUrl(ownerId, magId), thumbnailsDir);
            }
        }
        catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same emptiness check to the index folder, then fetches the INDEX.zip archive
     * into it.
     */
    private void downloadIndex(String magId, int ownerId) {
        try {
            File indexDir = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_INDEX, magId));
            if (Paths.getFolderContentCount(indexDir) == 0) {
                downloadAndExtractZip(Util.getIndexZipFileUrl(ownerId, magId, "INDEX.zip"), indexDir);
            }
        }
        catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress and abort events are ignored, so nothing here reports a failed archive to the
     * caller or to the notification.
     */
    private void downloadAndExtractZip(String url, File directory) {

        DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

            @Override
            public void onBytesReceived(int bytesReceived, int dataSize) {

            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {

            }

            @Override
            public void onDownloadComplete(Void data, boolean memoryCacheHit) {
                Log.d(LOG_TAG, "files download complete");
            }
        };

        new ZipFileDownloader().downloadAndExtract(url, zipFileDownloadListener, directory);
    }

    /**
     * Stops each active download and closes every open tracking event with true. Removing each
     * entry through the iterator empties the tracking map, while the active download map itself is
     * left unchanged.
     */
    private void cancelAllMagazineDownloads() {
        Set<String> magIDs = mMagazineDownloadMap.keySet();

        for (String magID: magIDs) {
            MagazineDownload magazineDownload = mMagazineDownloadMap.get(magID);
            magazineDownload.stopDownload();
        }

        Iterator it = mTimeTrackEventsHolder.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry pairs = (HashMap.Entry)it.next();
            TrackingManager.getInstance().stopTimeTrakingEvent((String) pairs.getValue(), true);
            it.remove(); // avoids a ConcurrentModificationException
        }

        mNotifyManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Both monitoring methods are synchronized on the service instance. The filter admits only
     * CONNECTIVITY_ACTION, which matches the check in ConnectionMonitor.
     */
    private synchronized void startMonitoringConnection() {
        Log.i(LOG_TAG, "start monitoring connection");
        registerReceiver(mConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private synchronized void stopMonitoringConnection() {
        Log.i(LOG_TAG, "stop monitoring connection");

        unregisterReceiver(mConnectionReceiver);
    }

}
