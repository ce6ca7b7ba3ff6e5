package com.dornevia.jchavez17.smarttrack;

import android.content.Context;

/**
 * Downloads the log ("bitácora") report; its name comes from the response.
 */
public class DownloadLogReportTask extends DownloadHistoryReportTask {

    public DownloadLogReportTask(Context context) {
        super(context, null);
    }
}
