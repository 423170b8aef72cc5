/*
 * Runs the host-side flows in order on one Robolectric application and prints what each returns
 * instead of asserting. Debug console input arrives by broadcast with DUMP granted. Memory figures
 * are seeded into the ActivityManager shadows before GetMemoryInfo, and the getters print them. A
 * notification builder is handed to the Rec Room helper on a worker thread, then built and
 * inflated to print its timeout, texts and which images show. Last, the message data is appended
 * to the delivered-notifications file, and the file is echoed line by line.
 */
package com.WelnoLor.RecRoom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.WelnoLor.RecRoom.stubs.DeviceActivityManager;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.R;
import com.google.firebase.messaging.RecRoomNotifications;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the hosts' part on the Robolectric device: the game (Unity) and Firebase's notification display.
 * Started by {@code mvn test -Dtest=HostsExample}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostsExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The game: debug console input, as `adb shell am broadcast -a com.WelnoLor.RecRoom.DebugConsole
        // --es android.intent.extra.TEXT "god mode"` sends it; the shell holds android.permission.DUMP
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        // Registration has to come before the broadcast, and idling the main looper delivers it
        // before getInputs drains the queue.
        AndroidDebugConsoleReceiver.initialize(context);
        context.sendBroadcast(new Intent("com.WelnoLor.RecRoom.DebugConsole").putExtra(Intent.EXTRA_TEXT, "god mode"));
        ShadowLooper.idleMainLooper();
        System.out.println("getInputs(): " + Arrays.toString(AndroidDebugConsoleReceiver.getInputs()));

        // The game: memory and uptime, with the figures a device would have
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
        // 6L << 30 bytes is 6 GiB and 2L << 30 is 2 GiB, so the MB getters print 6144 total and
        // 2048 active; the threshold is 216 MiB.
        device.totalMem = 6L << 30;
        device.availMem = 2L << 30;
        device.threshold = 216L << 20;
        shadowOf(activityManager).setMemoryInfo(device);
        Debug.MemoryInfo process = new Debug.MemoryInfo();
        // These figures are in KB; total pss is 52,000 + 125,000 = 177,000 KB, about 172.9 MB.
        process.dalvikPrivateDirty = 48_000;
        process.dalvikPss = 52_000;
        process.nativePrivateDirty = 120_000;
        process.nativePss = 125_000;
        ((DeviceActivityManager) Shadow.extract(activityManager)).setProcessMemoryInfo(Process.myPid(), process);
        AndroidNativeProfiling profiling = AndroidNativeProfiling.getInstance();
        // GetMemoryInfo is called first so that the getters below report the seeded figures; the
        // uptime getter needs no such call.
        profiling.GetMemoryInfo(context);
        System.out.println("GetSystemTotalPhysicalMemoryMB(): " + profiling.GetSystemTotalPhysicalMemoryMB());
        System.out.println("GetSystemActiveMemoryMB(): " + profiling.GetSystemActiveMemoryMB());
        System.out.println("GetTotalAvailableMemoryMB(): " + profiling.GetTotalAvailableMemoryMB());
        System.out.println("GetActiveMemoryMB(): " + profiling.GetActiveMemoryMB());
        System.out.println("GetTimeSinceBoot(): " + profiling.GetTimeSinceBoot());

        // Firebase's notification display: a message with Rec Room data, customised off the main thread
        Bundle data = new Bundle();
        // rr.ttl is in milliseconds, 3,600,000 being one hour, and is expected back as the
        // notification's timeout. The custom layout names a drawable rather than a URL, so the
        // left image needs no download.
        data.putString("rr.ttl", "3600000");
        data.putString("rr.custom_layout", "{\"notif_img_left\":\"ic_stat_ic_notification\"}");
        String title = "Your friend is online";
        String body = "Join them in the Rec Center";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(com.WelnoLor.RecRoom.resources.R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(body);
        // The helper runs on a pool thread, off the main thread as Firebase's display runs it.
        // get() blocks until it finishes, so the builder is complete before build(); the same
        // executor is also passed to the helper.
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(() -> RecRoomNotifications.processCustomParams(builder, title, body, context.getPackageName(),
                new NotificationParams(data), context.getResources(), executor)).get();
        executor.shutdown();
        Notification notification = builder.build();
        System.out.println("timeout: " + notification.getTimeoutAfter() + " ms");
        // Inflating the RemoteViews gives a real view tree whose texts and visibilities can be
        // read.
        View view = notification.contentView.apply(context, null);
        System.out.println("title: " + ((TextView) view.findViewById(R.id.title)).getText());
        System.out.println("body: " + ((TextView) view.findViewById(R.id.body)).getText());
        for (String name : new String[] {"img_left", "img_right", "bg_custom", "bg_default"}) {
            // The ids are looked up by name in the app package, so the loop prints whether each
            // image or background view is visible.
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            System.out.println(name + " shown: " + (view.findViewById(id).getVisibility() == View.VISIBLE));
        }

        // Each call appends one Base64 line holding the parcelled Bundle, as the unit test decodes
        // it; the whole file is then read back.
        RecRoomNotifications.saveDeliveredNotificationsData(context, data);
        System.out.println("delivered_notifications.dat:");
        Files.readAllLines(new File(context.getFilesDir(), "delivered_notifications.dat").toPath())
                .forEach(System.out::println);
    }
}
