package com.dornevia.jchavez17.smarttrack;

import android.content.Context;

/**
 * Downloads the log ("bitácora") report with the session's token in the X-Api-Key header; its
 * name comes from the response.
 */
public class DownloadLogReportTask extends DownloadHistoryReportTask {

    /**
     * With a null file name, the name comes from Content-Disposition, else from the URL.
     */
    public DownloadLogReportTask(Context context, String accessToken) {
        super(context, null);
        this.apiKey = accessToken;
    }
}
