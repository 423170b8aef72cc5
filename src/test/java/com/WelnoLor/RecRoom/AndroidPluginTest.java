/*
 * Drives the Unity-facing plugin classes inside Robolectric's application. Debug console tests
 * send broadcasts through a helper that flushes the main looper. The memory test seeds device and
 * per-process figures into the ActivityManager shadows before GetMemoryInfo reads them; the
 * per-process figures come from the custom DeviceActivityManager shadow. The clock and resource
 * checks run against the same application context.
 */
package com.WelnoLor.RecRoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Process;

import com.WelnoLor.RecRoom.stubs.DeviceActivityManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The classes that the Unity engine calls: debug console input, memory and uptime figures, the icon's id. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Omits EXTRA_TEXT when text is null, so the receiver sees an intent with no text at all
     * rather than an empty string. Idling the main looper afterwards runs the registered receivers
     * before the caller asserts, since Robolectric queues broadcast delivery on that looper.
     */
    private void broadcast(String action, String text) {
        Intent intent = new Intent(action);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void debugConsoleQueuesEachTextOnceInOrder() {
        // Initializing twice must not register a second receiver; otherwise each text below would
        // be queued twice and the expected array would not match.
        AndroidDebugConsoleReceiver.initialize(context);
        AndroidDebugConsoleReceiver.initialize(context);
        broadcast("com.WelnoLor.RecRoom.DebugConsole", "from an app without DUMP");
        // The sender lacks DUMP here, so the text is expected to be dropped, and getInputs reports
        // an empty queue as null.
        assertNull(AndroidDebugConsoleReceiver.getInputs());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP); // as adb's shell
        broadcast("com.WelnoLor.RecRoom.DebugConsole", "help");
        // A broadcast with no text, and the next one with another action, are both expected to
        // leave the queue unchanged.
        broadcast("com.WelnoLor.RecRoom.DebugConsole", null);
        broadcast("com.WelnoLor.RecRoom.Other", "ignored");
        broadcast("com.WelnoLor.RecRoom.DebugConsole", "spawn 2");

        assertArrayEquals(new String[] {"help", "spawn 2"}, AndroidDebugConsoleReceiver.getInputs());
        // getInputs drains the queue: a second call right after it returns null, not an empty
        // array.
        assertNull(AndroidDebugConsoleReceiver.getInputs());
    }

    @Test
    public void memoryFiguresComeFromDeviceAndProcess() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
        // Each figure is set in bytes, and shifting by 20 makes it N MiB, so 4096L << 20 reads
        // back as 4096.
        device.totalMem = 4096L << 20;
        device.availMem = 1536L << 20;
        device.threshold = 256L << 20;
        shadowOf(activityManager).setMemoryInfo(device);
        Debug.MemoryInfo process = new Debug.MemoryInfo();
        process.dalvikPrivateDirty = 1000;
        process.dalvikPss = 1200;
        process.nativePrivateDirty = 300;
        process.nativePss = 400;
        DeviceActivityManager deviceShadow = Shadow.extract(activityManager);
        deviceShadow.setProcessMemoryInfo(Process.myPid(), process);

        AndroidNativeProfiling profiling = AndroidNativeProfiling.getInstance();
        profiling.GetMemoryInfo(context);

        assertEquals(4096, profiling.GetSystemTotalPhysicalMemoryMB(), 0);
        assertEquals(1536, profiling.GetSystemActiveMemoryMB(), 0);
        // 1280 is the available memory minus the threshold: 1536 - 256.
        assertEquals(1280, profiling.GetTotalAvailableMemoryMB(), 0);
        // java-heap 1000 + native-heap 300 + system (pss 1600 - private dirty 1300) 300 KB: the total pss
        assertEquals(1600 / 1024.0, profiling.GetActiveMemoryMB(), 0.0001);
    }

    @Test
    public void timeSinceBootGrowsWithTheClock() {
        AndroidNativeProfiling profiling = AndroidNativeProfiling.getInstance();
        float before = profiling.GetTimeSinceBoot();
        // The clock advances 90 s with no real wait, and uptime is read back in seconds, so it
        // rises by 90.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        assertEquals(before + 90, profiling.GetTimeSinceBoot(), 0.001);
    }

    @Test
    public void notificationIconIdNamesTheAppDrawable() {
        // The id found by name at run time in the app's package must equal the generated constant
        // from the resources package.
        assertEquals(com.WelnoLor.RecRoom.resources.R.drawable.ic_stat_ic_notification,
                context.getResources().getIdentifier("ic_stat_ic_notification", "drawable", context.getPackageName()));
    }
}
