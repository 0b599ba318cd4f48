/*
 * Gives empty bodies to all four DataDownloadListener callbacks, so a subclass overrides only the
 * ones it needs, as the ImageDownloader listener does for start, completion and abort.
 */
package com.zenratra.keosklib.download;

/**
 * A DataDownloadListener whose callbacks do nothing, for listeners that need only some of them.
 */
public abstract class BaseDataDownloadListener<T> implements DataDownloadListener<T> {

    @Override
    public void onBytesReceived(int bytesReceived, int dataSize) {
    }

    @Override
    public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
    }

    @Override
    public void onDownloadComplete(T data, boolean memoryCacheHit) {
    }

    @Override
    public void onDownloadAbort(boolean cancelled, String errorMessage) {
    }
}
