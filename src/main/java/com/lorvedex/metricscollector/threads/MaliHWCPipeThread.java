/*
 * Samples the GPU through native hardware-counter calls once a second. Each pass converts
 * gpu_cycles, vertex_compute_cycles and fragment_cycles into percentages of a maximum frequency.
 * That frequency is looked up in a JSON object keyed by Build.HARDWARE. Each sample becomes an
 * ImgGPUUsageMessage, sent through the SocketThread or written as delimited records to
 * "ImgGPUUsageMessage" in the base directory. The native calls follow the order initHwc, the
 * isAvailable queries, then update and getCounter on each pass, and finally stopHwc. Every exit
 * path, including the early ones, calls stopHwc and then metricsWritten.
 */
package com.lorvedex.metricscollector.threads;

import android.os.Build;
import android.util.Log;

import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.protobuf.ImgGPUUsagePBMessage;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MaliHWCPipeThread extends Thread {
    private File mBaseDir;
    private IMetricsWrittenListener mMetricsWrittenListener;
    private WaitObject mWaitObject;
    private SocketThread socketThread;
    private JSONObject maxGpuFreqJson;
    /**
     * The map is filled by getSupportedCounters with an entry for every StatIndex value.
     */
    Map<StatIndex, Boolean> statAvailableMap;
    public void setMaxGpuFreqJson(JSONObject maxGpuFreqJson) {
        this.maxGpuFreqJson = maxGpuFreqJson;
    }

    public void setSocketThread(SocketThread socketThread) {
        this.socketThread = socketThread;
    }

    public void setMetricsWrittenListener(IMetricsWrittenListener metricsWrittenListener) {
        mMetricsWrittenListener = metricsWrittenListener;
    }

    public void setBaseDir(File baseDir) {
        mBaseDir = baseDir;
    }

    public void setWaitObject(WaitObject waitObject) {

        mWaitObject = waitObject;
    }

    /**
     * Each constant's ordinal is the index passed to isAvailable and getCounter, so reordering or
     * inserting constants changes which counter is queried.
     */
    enum StatIndex
    {
        frame_times,
        cpu_cycles,
        cpu_instructions,
        cache_miss_ratio,
        branch_miss_ratio,

        gpu_cycles,
        vertex_compute_cycles,
        tiles,
        fragment_jobs,
        fragment_cycles,
        l2_reads_lookups,
        l2_ext_reads,
        l2_writes_lookups,
        l2_ext_writes,
        l2_ext_read_stalls,
        l2_ext_write_stalls,
        l2_ext_read_bytes,
        l2_ext_write_bytes,
        tex_instr
    };

    private void getSupportedCounters()
    {
        statAvailableMap = new HashMap<StatIndex, Boolean>();
        for(StatIndex  stat : StatIndex.values())
        {
            statAvailableMap.put(stat,isAvailable(stat.ordinal()));
        }
    }
    @Override
    public void run() {

        boolean metricsShouldRun = true;
        Thread.currentThread().setName(this.getClass().getSimpleName());

        // The counters must be initialised before their availability is queried.
        initHwc(16);
        getSupportedCounters();
        // Without gpu_cycles support there is nothing to report, so the thread tears down and
        // notifies the listener at once.
        if(!statAvailableMap.get(StatIndex.gpu_cycles)) {
            DebugLog.log(1, "No support for GPU in HWCPipe ");
            stopHwc();
            mMetricsWrittenListener.metricsWritten();
            return;
        }
        String deviceName = android.os.Build.HARDWARE;
        Integer maxFreq = null;
        try {
           // JSONObject.get throws JSONException for a missing key, which leaves maxFreq null and
           // takes the early exit below.
           maxFreq = (Integer) maxGpuFreqJson.get(deviceName);
        }catch (JSONException e)
        {
        }
        if(maxFreq == null)
        {
            DebugLog.log(1, "No entry for "+ deviceName + "in max frequency json file");
            stopHwc();
            mMetricsWrittenListener.metricsWritten();
            return;
        }

        DataOutputStream gpuOutputStream = null;
        if(socketThread == null)
        {
            try {
                File gpuUsageMessageFile = new File(mBaseDir, "ImgGPUUsageMessage");
                gpuOutputStream = new DataOutputStream(new FileOutputStream(gpuUsageMessageFile));
            } catch (IOException e)
            {
                DebugLog.log(1, "Unable to open file in HWCPipe");
            }
        }
        // Sampling runs only if there is somewhere to send the data; if the file could not be
        // opened, the thread skips straight to teardown.
        metricsShouldRun = socketThread != null || gpuOutputStream != null;

        while( metricsShouldRun )
        {
            // The update call refreshes the native counters before the three reads.
            update();
            float gpuPerc = convertToPerc(getCounter(StatIndex.gpu_cycles.ordinal()), maxFreq);
            float vCompPerc = convertToPerc(getCounter(StatIndex.vertex_compute_cycles.ordinal()), maxFreq);
            float fragmentPerc = convertToPerc(getCounter(StatIndex.fragment_cycles.ordinal()), maxFreq);
            ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsagePBMessage = getGpuMessage(gpuPerc, vCompPerc, fragmentPerc);
            try
            {
                Log.d("GPU",String.valueOf(gpuPerc) + " " + String.valueOf(vCompPerc) + " " + String.valueOf(fragmentPerc));
                writeGpuMessage(gpuUsagePBMessage, gpuOutputStream, socketThread);
                synchronized (mWaitObject) {
                    metricsShouldRun = mWaitObject.getRunningCond();
                    if (metricsShouldRun) {
                        // A notify on the wait object wakes the thread early, and the recheck
                        // after the wait lets a stop end the loop without taking another sample.
                        mWaitObject.wait(1000L);
                        metricsShouldRun = mWaitObject.getRunningCond();
                    }
                }
            }catch (IOException e)
            {
                DebugLog.log(1, "IOException in while loop HWCPipe");
                // Unlike the Mali polling thread, a write failure here ends sampling.
                metricsShouldRun = false;
            } catch (InterruptedException e) {
                metricsShouldRun = false;
            }
        }
        if (gpuOutputStream != null) {
            try {
                gpuOutputStream.close();
            } catch (IOException e) {
                DebugLog.log(1, "Unable to close file in HWCPipe");
            }
        }
        stopHwc();
        mMetricsWrittenListener.metricsWritten();
        DebugLog.log(1, "HWCPipe End Called ");
    }

    private void writeGpuMessage(ImgGPUUsagePBMessage.ImgGPUUsageMessage gpuUsageMessage, DataOutputStream gpuOutputStream,
                                 SocketThread socketThread) throws IOException {
        if (socketThread != null) {
            socketThread.sendMessage(4, gpuUsageMessage);
        } else {
            gpuUsageMessage.writeDelimitedTo(gpuOutputStream);
        }
    }

    private ImgGPUUsagePBMessage.ImgGPUUsageMessage getGpuMessage(float gpuPerc, float vCompPerc, float fragmentPerc) {
        List<Float> totalLoadArray = new ArrayList<Float>();
        List<Float> pixelLoadArray = new ArrayList<Float>();
        List<Float> vertexLoadArray = new ArrayList<Float>();
        List<Long> timeStamps = new ArrayList<Long>();

        // The value comes from the monotonic nanoTime clock in milliseconds.
        long timeStamp = (long) (System.nanoTime()/ 1000000);
        totalLoadArray.add(gpuPerc);
        pixelLoadArray.add(fragmentPerc);
        vertexLoadArray.add(vCompPerc);
        timeStamps.add(timeStamp);

        // Each message carries exactly one sample, so len is 1 and every list has one element.
        return ImgGPUUsagePBMessage.ImgGPUUsageMessage.newBuilder().setLen(1).addAllTimeStamps(timeStamps)
                .addAllPixelLoadArray(pixelLoadArray).addAllVertexLoadArray(vertexLoadArray)
                .addAllTotalLoadArray(totalLoadArray)
                .build();

    }

    private float convertToPerc(float cycles, Integer maxFreq)
    {
        // The cycles are divided by 1,000,000 and then by maxFreq; for example, 300000000 cycles
        // with maxFreq 600 gives 0.5 × 100 = 50.
        return (cycles/1000/1000/maxFreq) * 100;


    }

    public native void initHwc(int counters);
    public native boolean isAvailable(int counter);
    public native void stopHwc();
    public native float getCounter(int index);
    public native void update();

}
