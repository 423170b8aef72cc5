/*
 * Reports this process's uptime and memory figures, converted to megabytes. GetMemoryInfo must be
 * called to refresh the static fields, which the Get...MB methods only return; before the first
 * refresh they read 0. The figures come from ActivityManager's device-wide MemoryInfo and from
 * Debug.MemoryInfo for this process's pid. The fields are static, so all callers of getInstance
 * see one shared snapshot, last written by whichever call ran most recently.
 */
package com.WelnoLor.RecRoom;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

/**
 * Providing information on memory usage and how long up running.
 */
public class AndroidNativeProfiling {
    private static final String LOGTAG = "AndroidNativeProfiling";

    // Memory Usage
    // 2^20 bytes ~= 1.04858 MB
    private static final long BytesInAMegaByte = 1048576L;  // bytes in 1MB
    private static final float KilobytesInAMegaByte = 1024.0f; // KB in a MB

    private static double SystemTotalPhysicalMemoryMB = 0;
    private static double SystemActiveMemory = 0;
    private static double TotalAvailableMemoryMB = 0;
    private static double ActiveMemoryMB = 0;

    private static final AndroidNativeProfiling instance = new AndroidNativeProfiling();


	public static AndroidNativeProfiling getInstance() {
		return instance;
	}

    /**
     * Seconds elapsed since this process was started
     */
    public float GetTimeSinceBoot() {
        // Both timestamps use the elapsedRealtime clock, which counts deep sleep, so the
        // difference is process uptime; for example, 90500 ms becomes 90.5 s.
        long timeAtBoot = android.os.Process.getStartElapsedRealtime();
        long elapsedMilliseconds = SystemClock.elapsedRealtime() - timeAtBoot;
        float elapsedSeconds = elapsedMilliseconds / 1000.0f;
        return elapsedSeconds;
    }

    public void GetMemoryInfo(Context context) {
            
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        ActivityManager.RunningAppProcessInfo myMemoryState = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myMemoryState);

        // getMyMemoryState fills in this process's own pid, which selects the per-process stats
        // below.
        int pid = myMemoryState.pid;
        // A long divided by a long truncates to whole megabytes before widening to double; for
        // example, 3,900,000,000 bytes gives 3719, not 3719.3.
        SystemTotalPhysicalMemoryMB = memoryInfo.totalMem / BytesInAMegaByte;
        SystemActiveMemory = memoryInfo.availMem / BytesInAMegaByte; // available memory
        // Subtracts the system's low-memory threshold from available memory, so the result is the
        // headroom left before background processes start being killed. It can be negative when
        // available memory is already below the threshold.
        TotalAvailableMemoryMB = SystemActiveMemory - (memoryInfo.threshold / BytesInAMegaByte);


        Debug.MemoryInfo[] myMemoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
        // getProcessMemoryInfo returns one entry per requested pid, so anything other than one
        // entry leaves the previous ActiveMemoryMB in place.
        if(myMemoryInfo.length == 1) {
            // The memory stats are strings in kilobytes. Their sum divided by 1024 gives
            // megabytes; for example, 512000 KB becomes 500 MB.
            ActiveMemoryMB = Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.code"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.stack"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.java-heap"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.native-heap"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.system"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.private-other"))
                    + Float.parseFloat(myMemoryInfo[0].getMemoryStat("summary.total-swap"));
            ActiveMemoryMB /= KilobytesInAMegaByte;
        }
    }
  
    /**
     * Memory currently used by game
     */
    public double GetActiveMemoryMB() {
        return ActiveMemoryMB;
    }

    /**
     * Available memory currently (if more is needed, you can get closed down)
     */
    public double GetTotalAvailableMemoryMB() {
        return TotalAvailableMemoryMB;
    }

    /**
     * Available memory currently system wide
     */
    public double GetSystemActiveMemoryMB() {
        return SystemActiveMemory;
    }

    /**
     * Total physical memory on the device
     */   
    public double GetSystemTotalPhysicalMemoryMB() {
        return SystemTotalPhysicalMemoryMB;
    }

}
