package com.dornevia.jchavez17.smarttrack.Fragments;

import android.content.Context;

import com.dornevia.jchavez17.smarttrack.DownloadHistoryReportTask;

/**
 * Downloads the report linked from a notification detail; a null name is taken from the
 * response.
 */
public class DownloadReportTask extends DownloadHistoryReportTask {

    /**
     * No X-Api-Key header is sent unless apiKey is set after construction.
     */
    public DownloadReportTask(Context context, String fileName) {
        super(context, fileName);
    }
}
