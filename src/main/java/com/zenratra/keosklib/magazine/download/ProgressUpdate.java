package com.zenratra.keosklib.magazine.download;

/**
 * Callbacks of a magazine download (MagazineDownload), on the UI thread.
 */
public interface ProgressUpdate {

    /**
     * A page file of the magazine has arrived.
     *
     * @param magId           the magazine
     * @param progress        the files downloaded so far
     * @param filesToDownload the files of the whole magazine
     */
    void updateProgress(String magId, int progress, int filesToDownload);

    /**
     * The download stopped on a failure: paused where the connection is lost (see
     * MagazineDownload.isDownloadPaused), aborted otherwise.
     */
    void magazineDownloadInterupted(String magId);

    /**
     * Every file of the magazine is there.
     *
     * @param downloadedSize the bytes of the magazine's files
     */
    void magazineDownloadComplete(String magId, int downloadedSize);

    /**
     * A paused download goes on.
     */
    void magazineDownloadRestarted(String magId);
}
