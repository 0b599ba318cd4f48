package com.zenratra.keosklib.download;

/**
 * Callbacks of one download, all on the UI thread.
 *
 * @param <T> what the download gives
 */
public interface DataDownloadListener<T> {

    /**
     * @param bytesReceived bytes received so far
     * @param dataSize      the size of the whole answer, -1 where the server does not tell it
     */
    void onBytesReceived(int bytesReceived, int dataSize);

    /**
     * The download starts; the task may be kept to cancel it.
     */
    void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask);

    /**
     * @param data           the result
     * @param memoryCacheHit true where the result came from the downloader's memory, without a task
     */
    void onDownloadComplete(T data, boolean memoryCacheHit);

    /**
     * @param cancelled    true where the download was cancelled, false where it failed
     * @param errorMessage why it failed, null when cancelled
     */
    void onDownloadAbort(boolean cancelled, String errorMessage);
}
