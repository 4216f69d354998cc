/*
 * Downloads a channel screenshot into a JPEG file and reports each stage through one notification
 * that is updated in place. The constructor picks the notification id and file path and shows the
 * requested state; running, process, complete and failed then replace that notification's text.
 * process writes the received bytes and registers the file with the media scanner. complete points
 * the notification at the file through a FileProvider URI, and failed chooses between a write
 * error and a download error using the writeError flag set in process.
 */
package dssl.client.video;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Channel;
import dssl.client.util.CalendarUtils;
import dssl.client.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

public class ReceiveScreenshotHandler extends JsonResponseHandler {
    private String path;
    private String title;
    private Resources resources;
    private Intent activityIntent;
    /**
     * Taken from a shared counter so each screenshot gets its own notification; all of them share
     * NOTIFICATION_TAG.
     */
    private int id;
    private static final String NOTIFICATION_TAG = "Screenshot";
    private NotificationHelper notificationHelper;
    /**
     * Set only when process throws; lets failed tell a file write error from a download error.
     */
    private boolean writeError = false;

    public ReceiveScreenshotHandler(Activity activity, Channel channel) {
        notificationHelper = new NotificationHelper(activity);
        resources = activity.getResources();
        activityIntent = activity.getIntent();
        // Falls back to an empty intent so the pending intents below always have one to wrap.
        if (activityIntent == null) activityIntent = new Intent();
        id = MainActivity.current_notify_id++;

        String name = channel.name;
        // The title keeps the channel name as given; only the file name below is sanitized.
        title = resources.getString(R.string.screenshot_download) + " " + name;

        // create dependency pending intents
        PendingIntent pending = PendingIntent.getActivity(activity, 0, activityIntent, 0);
        notify(R.string.screenshot_requested, pending);

        // get filename
        long timestamp = System.currentTimeMillis();

        if (name != null && name.length() > 0) {
            // replace characters not allowed in file names
            name = name.replaceAll("[:\\\\/*\"?|<>']", "_");
        }
        else name = channel.id.getChannelId();

        final String path_format = "%s/%s_%s.jpg";
        // Gives <screenshots folder>/<name>_<timestamp>.jpg, with the time taken when the handler
        // is built, not when the image arrives.
        path = String.format(path_format, Utils.getScreenshotsFolderPath(activity), name,
                CalendarUtils.getTimestampFor(timestamp));
    }

    @Override
    public void prepare(Request request) {
        request.server.appendInfoMessageToLog(request.getDescriptionWithUrl());
    }

    @Override
    public void running(Request request) {
        // Reset on each start so a write failure from an earlier attempt does not mislabel a later
        // download failure.
        writeError = false;
        notify(R.string.screenshot_download_in_progress,
                PendingIntent.getActivity(notificationHelper.getBaseContext(), 0, activityIntent, 0));
    }

    @Override
    public void process(Response response) {
        Context ctx = notificationHelper.getBaseContext();
        notify(R.string.screenshot_writing, PendingIntent.getActivity(ctx, 0, activityIntent, 0));

        try {
            File f = new File(this.path);
            File d = f.getParentFile();
            // Missing parent folders are created; if the path is an existing directory, neither
            // check passes, nothing is written and no error is raised.
            if (d != null) d.mkdirs();

            if (f.createNewFile() || f.isFile()) {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    // Closed in finally so a failed write still releases the file.
                    fos.write(response.received_bytes.toByteArray());
                } finally {
                    fos.close();
                }

                // add the image to the media library
                MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
            }
        } catch (Exception e) {
            writeError = true;
            response.error_result = e;
        }
    }

    @Override
    public void complete(Response response) {
        Context ctx = notificationHelper.getBaseContext();
        // The authority is the package name plus .fileprovider and has to match the FileProvider
        // authority the app declares.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", new File(this.path));

        Intent i =  new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(uri, "image/jpeg");
        // Grants the app that opens the notification read access to the content URI.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pending = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        notify(R.string.screenshot_download_complete, pending);
    }

    @Override
    public void failed(Response response) {
        if(response.error_result != null) {
            Timber.d(response.error_result.toString());
            response.server.appendErrorMessageToLog(response.error_result.toString());
        }

        PendingIntent pending = PendingIntent.getActivity(notificationHelper.getBaseContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // writeError is set only by process, so errors in the request itself show as a download
        // failure.
        notify(writeError ? R.string.screenshot_writing_failed : R.string.screenshot_download_failed, pending);
    }

    private void notify(int message, PendingIntent pending) {
        Notification notification = notificationHelper.newScreenshotNotification(title, resources.getString(message), pending);
        // Same tag and id on every call, so each stage replaces the previous notification instead
        // of adding a new one.
        notificationHelper.notify(NOTIFICATION_TAG, id, notification);
    }
}
