package hostshadows;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the Android host's per-process memory report (ActivityManager.getProcessMemoryInfo),
 * which Robolectric leaves empty: each pid's PSS comes from this machine's /proc/<pid>/smaps_rollup
 * (anonymous memory as native, file and shared memory as other), or its RSS from /proc/<pid>/status.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            String rollup = read("/proc/" + pids[i] + "/smaps_rollup");
            if (rollup != null) {
                infos[i].nativePss = kb(rollup, "Pss_Anon:");
                infos[i].otherPss = kb(rollup, "Pss_File:") + kb(rollup, "Pss_Shmem:");
            } else {
                String status = read("/proc/" + pids[i] + "/status");
                infos[i].nativePss = kb(status, "RssAnon:");
                infos[i].otherPss = kb(status, "RssFile:") + kb(status, "RssShmem:");
            }
        }
        return infos;
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            return null;
        }
    }

    private static int kb(String text, String key) {
        if (text != null) {
            for (String line : text.split("\n")) {
                if (line.startsWith(key)) {
                    return Integer.parseInt(line.substring(key.length()).trim().split("\\s+")[0]);
                }
            }
        }
        return 0;
    }
}
