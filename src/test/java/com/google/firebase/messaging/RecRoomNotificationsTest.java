/*
 * Exercises RecRoomNotifications against a local HTTP server that makes PNGs on demand, so image
 * URLs in a custom layout resolve without a network. Each notification test builds message data
 * and has notify run processCustomParams on the shared executor and wait for it. It then builds
 * the notification and inflates its content view to check timeout, texts, images and backgrounds.
 * The server starts before and stops after every test, and url reads its port at run time, so URLs
 * can only be made once startServer has run. The last test reads the delivered-notifications file
 * directly.
 */
package com.google.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper as Firebase's notification display runs it: off the main thread, with the message's data. */
@RunWith(RobolectricTestRunner.class)
public class RecRoomNotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    /** Serves /WxH.png as a PNG of that size; any other path is not found. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For /7x5.png the regex leaves 7x5, which splits into 7 and 5. For /missing nothing
            // matches and the path holds no x, so the single piece leads to a 404.
            String[] size = exchange.getRequestURI().getPath().replaceAll("^/(\\d+x\\d+)\\.png$", "$1").split("x");
            if (size.length != 2) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, png);
                // The exact length is declared before the body is written; close() below ends the
                // exchange on both branches.
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping with no delay and interrupting pending tasks keeps one test's server or work
        // from running into the next test.
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns only after the helper has finished on a pool thread, so the builder is complete when
     * built; a null ttl is put into the bundle as a null string.
     */
    private Notification notify(String title, String body, String ttl, String layout) throws Exception {
        Bundle data = new Bundle();
        data.putString("rr.ttl", ttl);
        data.putString("rr.custom_layout", layout);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(com.WelnoLor.RecRoom.resources.R.drawable.ic_stat_ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        executor.submit(() -> RecRoomNotifications.processCustomParams(builder, title, body, context.getPackageName(),
                new NotificationParams(data), context.getResources(), executor)).get();
        return builder.build();
    }

    /** "WxH" of the image that a view shows, or "gone". */
    private static String image(View root, int id) {
        ImageView view = root.findViewById(id);
        if (view.getVisibility() == View.GONE) {
            return "gone";
        }
        // Assumes a shown image was set from a bitmap: both downloaded PNGs and the named drawable
        // come back as BitmapDrawable here.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void appliesTtlAndLayoutWithDownloadedImagesFirst() throws Exception {
        // The right image is expected to come from notif_img_right_expanded (3x9), not from
        // notif_img_right (7x5). The background names a drawable, which shows at 24x24 in
        // bg_custom while bg_default hides.
        Notification notification = notify("Party", "Join now", "60000", "{\"notif_img_left\":\"" + url("/7x5.png")
                + "\",\"notif_img_right_expanded\":\"" + url("/3x9.png") + "\",\"notif_img_right\":\"" + url("/7x5.png")
                + "\",\"notif_img_bg\":\"ic_stat_ic_notification\"}");

        assertEquals(60000, notification.getTimeoutAfter());
        // Both the collapsed and the expanded views are expected to use the OS 11 custom layout.
        assertEquals(R.layout.notif_custom_layout_os11, notification.contentView.getLayoutId());
        assertEquals(R.layout.notif_custom_layout_os11, notification.bigContentView.getLayoutId());
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
        View view = notification.contentView.apply(context, null);
        assertEquals("Party", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Join now", ((TextView) view.findViewById(R.id.body)).getText().toString());
        assertEquals("7x5", image(view, R.id.img_left));
        assertEquals("3x9", image(view, R.id.img_right));
        assertEquals("24x24", image(view, R.id.bg_custom_img));
        assertEquals(View.VISIBLE, visibility(view, R.id.bg_custom));
        assertEquals(View.GONE, visibility(view, R.id.bg_default));
    }

    @Test
    public void failedOrMissingImagesFallBackToDrawablesOrHide() throws Exception {
        // Both URLs return 404, the ttl is not a number and the body is empty.
        Notification notification = notify("Party", "", "soon", "{\"notif_img_left\":\"" + url("/missing")
                + "\",\"notif_img_right_expanded\":\"" + url("/missing")
                + "\",\"notif_img_right\":\"ic_stat_ic_notification\"}");

        // An unparseable ttl leaves no timeout, which reads back as 0.
        assertEquals(0, notification.getTimeoutAfter());
        View view = notification.contentView.apply(context, null);
        assertEquals(View.GONE, visibility(view, R.id.body));
        assertEquals("gone", image(view, R.id.img_left));
        // The failed expanded download falls back to the notif_img_right drawable. The failed left
        // download has nothing to fall back to, so its view hides, and with no background given
        // bg_default shows.
        assertEquals("24x24", image(view, R.id.img_right));
        assertEquals(View.GONE, visibility(view, R.id.bg_custom));
        assertEquals(View.VISIBLE, visibility(view, R.id.bg_default));
    }

    @Test
    public void malformedLayoutAddsNoCustomView() throws Exception {
        // The layout JSON is cut short, so no custom view is set at all; the null ttl must not
        // make the call fail either.
        Notification notification = notify("Party", "Join now", null, "{\"notif_img_left\":");

        assertNull(notification.contentView);
    }

    @Test
    public void deliveredNotificationsAppendOneDecodableLineEach() throws Exception {
        for (String id : new String[] {"first", "second"}) {
            Bundle data = new Bundle();
            data.putString("google.message_id", id);
            RecRoomNotifications.saveDeliveredNotificationsData(context, data);
        }

        // Two saves give two lines, in call order, each one Base64 text without line breaks.
        List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "delivered_notifications.dat").toPath());
        assertEquals(2, lines.size());
        for (int i = 0; i < 2; i++) {
            byte[] bytes = Base64.decode(lines.get(i), Base64.NO_WRAP);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is reset to 0 before readBundle.
            parcel.setDataPosition(0);
            assertEquals(i == 0 ? "first" : "second", parcel.readBundle().getString("google.message_id"));
            // recycle returns the parcel to the pool once its bundle has been read.
            parcel.recycle();
        }
    }
}
