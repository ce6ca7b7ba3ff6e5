package com.dornevia.jchavez17.smarttrack.Fragments;

import android.content.Context;

import com.dornevia.jchavez17.smarttrack.DownloadHistoryReportTask;

/**
 * Downloads a quick report asked for from the map's info panel.
 */
public class DownloadQuickReportTask extends DownloadHistoryReportTask {

    /**
     * apiKey is left null, so no X-Api-Key header is sent.
     */
    public DownloadQuickReportTask(Context context, String fileName) {
        super(context, fileName);
    }
}
