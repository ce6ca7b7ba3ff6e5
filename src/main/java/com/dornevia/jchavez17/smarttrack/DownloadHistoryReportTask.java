package com.dornevia.jchavez17.smarttrack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the report at the URL given to execute into the phone's Downloads folder and says
 * with a Toast whether it worked. Without a file name, the name comes from the response's
 * Content-Disposition, else from the URL's last path segment.
 */
public class DownloadHistoryReportTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String fileName;
    private String urlAwaitingPermission;
    /** The session's access token, sent in the X-Api-Key header when set. */
    protected String apiKey;

    public DownloadHistoryReportTask(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /** Keeps url for onPermissionsResult while the storage permissions are asked for; returns this task. */
    public DownloadHistoryReportTask awaitPermission(String url) {
        urlAwaitingPermission = url;
        return this;
    }

    /** Starts the download kept by awaitPermission when every permission asked for was granted. */
    public void onPermissionsResult(int[] grantResults) {
        // A single denial drops the download. An empty result, as when the permission request is
        // interrupted, starts nothing either.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grantResults.length > 0 && urlAwaitingPermission != null) {
            // An AsyncTask runs only once; executing the same task again throws
            // IllegalStateException.
            execute(urlAwaitingPermission);
        }
    }

    /** Returns the saved file's name, or null when the download failed. */
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used.
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            if (apiKey != null) {
                connection.setRequestProperty("X-Api-Key", apiKey);
            }
            connection.connect();
            // Any other status, e.g. 404 or 204, counts as failure and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("DownloadReport", "HTTP " + connection.getResponseCode());
                return null;
            }
            // A name given to the constructor wins over the server's.
            String name = fileName != null ? fileName : nameFromResponse(connection, url);
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result is not checked. If the folder can't be made, opening the file throws and
            // the download counts as failed.
            directory.mkdirs();
            // Both streams are closed even when a read or write throws.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(new File(directory, name))) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            return name;
        } catch (Exception e) {
            Log.e("DownloadReport", String.valueOf(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String savedName) {
        if (savedName != null) {
            Toast.makeText(context, "Reporte descargado: " + savedName, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Error al descargar el reporte", Toast.LENGTH_LONG).show();
        }
    }

    private String nameFromResponse(HttpURLConnection connection, URL url) {
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null && disposition.contains("filename=")) {
            // Takes the text after the first "filename=" up to any ";" and drops quotes:
            // attachment; filename="r.pdf"; size=10 gives r.pdf.
            String name = disposition.substring(disposition.indexOf("filename=") + "filename=".length());
            return name.split(";")[0].replace("\"", "").trim();
        }
        // With no such header, the last path segment is used: /reports/abc.xlsx gives abc.xlsx.
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
