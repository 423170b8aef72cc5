/*
 * Customises notifications from a message's "rr." parameters and keeps a record of delivered
 * messages. processCustomParams first applies an optional time-to-live. If a JSON layout config is
 * present, it then starts a download for each image key whose value is an http URL and fills a
 * custom RemoteViews layout with the title and body. Next it blocks for each download in turn,
 * then places the images, preferring downloaded bitmaps over drawables named in the config.
 * saveDeliveredNotificationsData separately appends each message Bundle as one Base64 line to a
 * file in app storage.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class applying Rec Room payload data to notifications.
 * Image downloads are awaited with a timeout and fall back to drawables, so this should not be called on the main thread.
 */
public final class RecRoomNotifications {

    private static final String TAG = "RecRoomNotifications";

    /**
     * These keys are read from the message parameters.
     */
    private static final String PARAM_TIME_TO_LIVE = "rr.ttl";
    private static final String PARAM_CUSTOM_LAYOUT_CONFIG = "rr.custom_layout";
    /**
     * These keys are read from the layout JSON. Each value is either a URL starting with "http" to
     * download, or the name of a drawable resource in the app package.
     */
    private static final String ID_DRAWABLE_IMG_LEFT = "notif_img_left";
    private static final String ID_DRAWABLE_IMG_RIGHT = "notif_img_right";
    private static final String ID_DRAWABLE_IMG_RIGHT_COLLAPSED = "notif_img_right_collapsed";
    private static final String ID_DRAWABLE_IMG_RIGHT_EXPANDED = "notif_img_right_expanded";
    private static final String ID_DRAWABLE_IMG_BG = "notif_img_bg";
    private static final String DELIVERED_NOTIFICATIONS_FILENAME = "delivered_notifications.dat";
    /**
     * This limit applies per download, and the waits run one after another, so five slow URLs can
     * block for up to about 25 s in total.
     */
    private static final int IMAGE_DOWNLOAD_TIMEOUT_SECONDS = 5;

    /**
     * Each call appends one record, so the file gains one line per delivered message. IO errors
     * are logged and swallowed.
     */
    public static void saveDeliveredNotificationsData(Context context, Bundle data) {

        File file = new File(context.getFilesDir(), DELIVERED_NOTIFICATIONS_FILENAME);

        try {

            if (!file.exists()) {
                file.createNewFile();
            }
            // The result of createNewFile is ignored, so existence is checked again before
            // writing.
            if (file.exists()) {
                // Append mode keeps the records already in the file.
                FileWriter writer = new FileWriter(file, true);
                writer.write(serializeBundle(data)
                        + System.lineSeparator());
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void processCustomParams(NotificationCompat.Builder notificationBuilder, String title, String body,
            String appPackageName, NotificationParams params, Resources resources, Executor executor) {

        Log.i(TAG, "Checking ttl");
        // rr.ttl is in milliseconds; for example, "60000" makes the notification cancel itself
        // after one minute. A non-numeric value is logged and no timeout is set.
        String ttlValue = params.getString(PARAM_TIME_TO_LIVE);
        if (!TextUtils.isEmpty(ttlValue)) {
            try {
                Log.i(TAG, "Found ttl data! Parsing...");
                long millis = Long.parseLong(ttlValue);
                Log.i(TAG, "Parsed ttl data millis: " + millis);
                notificationBuilder.setTimeoutAfter(millis);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Failed to parse rr.ttl param", e);
            }
        } else {
            Log.i(TAG, "No ttl data");
        }

        // Layout setup runs whether or not the ttl parsed.
        setupCustomLayout(notificationBuilder, title, body, appPackageName, params, resources, executor);
    }

    private static void setupCustomLayout(NotificationCompat.Builder notificationBuilder, String title, String body,
            String appPackageName, NotificationParams params, Resources resources, Executor executor) {

        // Handling layout customizations
        JSONObject layoutData = RecRoomNotifications.getCustomLayoutConfig(params);
        // A missing or malformed config leaves the builder exactly as the caller prepared it.
        if (layoutData == null) {
            return;
        }

        // Downloads start before the views are built, so the network work overlaps with layout
        // preparation.
        Map<String, ImageDownload> imageDownloads = prepareCustomLayoutImageDownloads(layoutData, executor);

        // Prepare necessary layouts and other resources
        ArrayList<RemoteViews> notificationViews = new ArrayList<>();
        notificationViews.add(new RemoteViews(appPackageName, R.layout.notif_custom_layout_os11));

        if (!TextUtils.isEmpty(title)) {
            for (RemoteViews v : notificationViews) {
                v.setTextViewText(R.id.title, title);
            }
        }
        if (!TextUtils.isEmpty(body)) {
            for (RemoteViews v : notificationViews) {
                v.setTextViewText(R.id.body, body);
            }
        } else {
            for (RemoteViews v : notificationViews) {
                // An empty body collapses its view instead of leaving a blank line.
                v.setViewVisibility(R.id.body, View.GONE);
            }
        }

        // Must finish or time out before tryApplyImagesPrioritized reads task results. A failed,
        // closed or unfinished task makes getResult throw, which sends that slot to the drawable
        // fallback.
        waitForImageDownloads(imageDownloads);
        // Init left image
        for (RemoteViews v : notificationViews) {
            // Passing true collapses the left image slot when neither a download nor a drawable is
            // found.
            tryApplyImagesPrioritized(Collections.singletonList(ID_DRAWABLE_IMG_LEFT), v, R.id.img_left, imageDownloads, layoutData, appPackageName,
                    resources, true);
        }

        // Init right image
        tryApplyImagesPrioritized(Arrays.asList(ID_DRAWABLE_IMG_RIGHT_EXPANDED, ID_DRAWABLE_IMG_RIGHT), notificationViews.get(0), R.id.img_right,
                imageDownloads, layoutData, appPackageName, resources, true);
        // Init collapsed right image for notification list
        if (notificationViews.size() > 1) {
            // As with the expanded right image, the more specific key wins and notif_img_right is
            // the fallback.
            tryApplyImagesPrioritized(Arrays.asList(ID_DRAWABLE_IMG_RIGHT_COLLAPSED, ID_DRAWABLE_IMG_RIGHT), notificationViews.get(1), R.id.img_right,
                    imageDownloads, layoutData, appPackageName, resources, true);
        }
        // Init background image
        for (RemoteViews v : notificationViews) {
            // Only enable the background if it exists
            if (tryApplyImagesPrioritized(Collections.singletonList(ID_DRAWABLE_IMG_BG), v, R.id.bg_custom_img, imageDownloads, layoutData, appPackageName,
                    resources, false)) {
                // The return value chooses the container: a custom background hides the default
                // one; otherwise the custom container is hidden and the default stays.
                v.setViewVisibility(R.id.bg_default, View.GONE);
            } else {
                v.setViewVisibility(R.id.bg_custom, View.GONE);
            }
        }

        // Populate notification custom layout
        notificationBuilder.setCustomContentView(notificationViews.get(0));
        // The same view serves both collapsed and expanded states, so the notification looks the
        // same either way.
        notificationBuilder.setCustomBigContentView(notificationViews.get(0));

        // Clear the default style
        notificationBuilder.setStyle(null);
    }

    // Tries to apply images specified by the priority, returns true if something was applied, otherwise sets visibility hidden or leaves as it was.
    private static boolean tryApplyImagesPrioritized(List<String> priorityOrder, RemoteViews views, int targetId,
            Map<String, ImageDownload> imageDownloads, JSONObject layoutData, String appPackageName, Resources resources,
            boolean hideIfNoImage) {
        // First try downloaded images
        for (String key : priorityOrder) {
            // Every key's download is tried before any drawable. For example, if the expanded key
            // names a drawable but notif_img_right downloaded, the downloaded bitmap is shown.
            ImageDownload imageDownload = imageDownloads.get(key);
            if (imageDownload != null) {
                try {
                    // getResult throws if the task failed, was cancelled or is unfinished. The
                    // catch moves on to the next key.
                    Bitmap bitmap = imageDownload.getTask().getResult();
                    views.setImageViewBitmap(targetId, bitmap);
                    return true;
                } catch (Exception e) {
                    // Fallthrough - if any of async steps fail, we show a default image
                    e.printStackTrace();
                }
            }
        }

        // Then search for drawables
        for (String key : priorityOrder) {
            // Values that were URLs also reach this loop, but they are only used if a drawable
            // with that exact name exists.
            String drawableIdConfig = getImageConfig(key, layoutData);
            if (drawableIdConfig != null && !TextUtils.isEmpty(drawableIdConfig)) {
                int rId = drawableId(drawableIdConfig, appPackageName, resources);
                // getIdentifier returns 0 when no drawable has that name, so the next key is
                // tried.
                if (rId != 0) {
                    views.setImageViewResource(targetId, rId);
                    return true;
                }
            }
        }
        // When hiding is off, the view keeps whatever image and visibility it already had.
        if (hideIfNoImage) {
            views.setViewVisibility(targetId, View.GONE);
        }
        return false;
    }

    /**
     * Only keys whose value starts with "http" get an entry. Keys naming drawables are resolved
     * later, in tryApplyImagesPrioritized.
     */
    private static Map<String, ImageDownload> prepareCustomLayoutImageDownloads(JSONObject layoutData, Executor executor) {
        Map<String, ImageDownload> imagesToDownload = new HashMap<>();
        prepareImageDownload(ID_DRAWABLE_IMG_LEFT, layoutData, imagesToDownload, executor);
        prepareImageDownload(ID_DRAWABLE_IMG_RIGHT, layoutData, imagesToDownload, executor);
        prepareImageDownload(ID_DRAWABLE_IMG_RIGHT_COLLAPSED, layoutData, imagesToDownload, executor);
        prepareImageDownload(ID_DRAWABLE_IMG_RIGHT_EXPANDED, layoutData, imagesToDownload, executor);
        prepareImageDownload(ID_DRAWABLE_IMG_BG, layoutData, imagesToDownload, executor);
        return imagesToDownload;
    }

    private static String getImageConfig(String key, JSONObject layoutData) {
        String value = null;
        // An absent key yields null. A JSONException is logged and also yields null, so callers
        // treat both cases the same.
        if (layoutData.has(key)) {
            try {
                value = layoutData.getString(key);
            } catch (JSONException e) {
                Log.w(TAG, "JSON not found for key " + key);
            }
        }
        return value;
    }

    private static void prepareImageDownload(String key, JSONObject layoutData, Map<String, ImageDownload> imagesToDownload,
            Executor executor) {
        String value = getImageConfig(key, layoutData);
        if (value != null && !TextUtils.isEmpty(value)) {
            // The plain prefix test accepts both http and https values.
            if (isImageUrl(value)) {
                ImageDownload imageDownload = ImageDownload.create(value);
                // A null from ImageDownload.create means the value could not be used for a
                // download; the key stays out of the map and falls back to drawables.
                if (imageDownload != null) {
                    imageDownload.start(executor);
                    imagesToDownload.put(key, imageDownload);
                }
            }
        }
    }

    /**
     * Wait for images to finish the download
     *
     * @param downloadMap map of image downloads to wait for
     */
    private static void waitForImageDownloads(Map<String, ImageDownload> downloadMap) {
        // The waits run in sequence, but every download has already been started, so later waits
        // often return at once.
        for (Map.Entry<String, ImageDownload> entry : downloadMap.entrySet()) {
            ImageDownload value = entry.getValue();
            try {
                Tasks.await(value.getTask(), IMAGE_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // A failed download stays in the map; its getResult throws later, which selects
                // the fallback.
                Log.w(TAG, "Failed to download image: " + e.getCause());
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while downloading image, showing notification without it");
                value.close();
                // Re-sets the interrupt flag that the exception consumed, so code further up the
                // stack can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                Log.w(TAG, "Failed to download image in time, showing notification without it");
                // After a timeout, the download is closed and the notification is built without
                // it.
                value.close();
            }
        }
    }

    private static boolean isImageUrl(String imageString) {
        return imageString.startsWith("http");
    }

    private static JSONObject getCustomLayoutConfig(NotificationParams params) {
        String customLayoutConfig = params.getString(PARAM_CUSTOM_LAYOUT_CONFIG);
        // A null or empty parameter means no custom layout.
        if (TextUtils.isEmpty(customLayoutConfig)) {
            return null;
        }

        JSONObject layoutData;
        try {
            layoutData = new JSONObject(customLayoutConfig);
        } catch (JSONException e) {
            Log.w(TAG, "Malformed JSON for key " + PARAM_CUSTOM_LAYOUT_CONFIG + ": " + customLayoutConfig);
            return null;
        }
        return layoutData;
    }

    /**
     * Extract the resource identifier to be used with notification builder.
     *
     * @param resourceId  identifier in packaged resources.
     * @param packageName name of this android package.
     * @param resources   instance of {@link Resources}.
     */
    private static int drawableId(String resourceId, String packageName, Resources resources) {
        // Looks up the name as a "drawable" in the given package and returns 0 when none exists.
        return resources.getIdentifier(resourceId, "drawable", packageName);
    }


    private static String serializeBundle(Bundle bundle) {
        // A pooled Parcel must be recycled; the finally block returns it even if writing or
        // marshalling throws.
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            // Raw parcel bytes can contain newline bytes. NO_WRAP Base64 keeps each record on a
            // single line, so the line separator written after it marks where the record ends.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }
}
