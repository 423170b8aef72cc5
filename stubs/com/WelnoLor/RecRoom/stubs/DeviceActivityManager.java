package com.WelnoLor.RecRoom.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device: Robolectric answers ActivityManager.getProcessMemoryInfo with null, where a device
 * reports each process's memory. This shadow answers one Debug.MemoryInfo per pid asked, the one set for it, else an
 * empty one. Registered for every run in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

    private final Map<Integer, Debug.MemoryInfo> processMemoryInfo = new HashMap<>();

    public void setProcessMemoryInfo(int pid, Debug.MemoryInfo memoryInfo) {
        processMemoryInfo.put(pid, memoryInfo);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            Debug.MemoryInfo memoryInfo = processMemoryInfo.get(pids[i]);
            result[i] = memoryInfo != null ? memoryInfo : new Debug.MemoryInfo();
        }
        return result;
    }
}
