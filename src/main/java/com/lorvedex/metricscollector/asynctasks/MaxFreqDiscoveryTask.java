package com.lorvedex.metricscollector.asynctasks;

import android.util.Log;

import com.lorvedex.metricscollector.interfaces.MaxFreqsLoadedListener;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.threads.StressThread;
import com.lorvedex.metricscollector.utils.GenUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Loads every core with stress threads, then reads each core's cpuinfo_max_freq in core order and
 * passes the list to the listener as a JSON array string.
 */
public class MaxFreqDiscoveryTask extends Thread {
    private MaxFreqsLoadedListener listener;
    private List<Float> maxFreqs;
    private boolean useDaemon;

    public MaxFreqDiscoveryTask(MaxFreqsLoadedListener listener, boolean useDaemon) {
        this.listener = listener;
        this.useDaemon = useDaemon;
    }

    @Override
    public void run() {
        int numCores = GenUtils.getNumCores();

        // With zero cores no threads start and nothing is read, but the listener is still called.
        if (numCores > 0) {
            maxFreqs = new ArrayList<>();

            //We run at least 2 threads per core to make sure we bump the scaling governors up to the max freq
            int numThreads = numCores * 2;
            StressThread[] threads = new StressThread[numThreads];

            //Start off all of our stress threads
            for (int i = 0; i < numThreads; i++) {
                threads[i] = new StressThread();
                threads[i].start();
            }

            //The scaling governors don't bring us up to the top frequency immediately - we have to stress the CPU first.
            // So we read each core in turn, retrying up to 3 times with a growing delay, then pass the list to the listener.
            int attempts = 0;
            while (true) {
                if (attempts >= 3) {
                    break;
                }

                // The list size is also the next core to read, so cores fill in order with no
                // gaps. A core that fails three times ends the loop, and later cores are never
                // read.
                int coreIndex = maxFreqs.size();
                if (coreIndex >= numCores) {
                    break;
                }

                float maxFreq = readMaxFreq(coreIndex);
                if (maxFreq > 0.0f) {
                    maxFreqs.add(maxFreq);
                    // Resetting gives each core its own three tries. Failures sleep 100, 200 and
                    // 300 ms, so one core waits at most 600 ms.
                    attempts = 0;
                } else {
                    attempts++;
                    try {
                        Thread.sleep(attempts * 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The stress threads are signalled only after all reads, so the load stays on while
            // every core is read.
            for (int i = 0; i < numThreads; i++) {
                threads[i].setStopThread(true);
            }
        }

        onPostExecute();
    }

    //Returns zero if the frequency could not be read
    public float readMaxFreq(int cpuCore) {
        // For example, core 2 reads /sys/devices/system/cpu/cpu2/cpufreq/cpuinfo_max_freq.
        String cpuFreqPath = "/sys/devices/system/cpu/cpu" + Integer.toString(cpuCore) + "/cpufreq/cpuinfo_max_freq";

        float maxFreq = 0;

        // A null result or an IO error leaves the value at 0, which the caller treats as a retry.
        if (useDaemon) {
            byte[] data = DaemonInterface.readFileContentsMutexed(cpuFreqPath);
            if (data != null) {
                maxFreq = Float.parseFloat(new String(data));
            }
        } else {
            try {
                BufferedReader br = new BufferedReader(new FileReader(cpuFreqPath));
                maxFreq = Float.parseFloat(br.readLine()); //NumberFormatException
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.i("GB Stress Test", "Core " + cpuCore + " Max Freq: " + maxFreq);

        return maxFreq;
    }

    public void onPostExecute() {
        // Values are in core order and may be fewer than the core count.
        JSONArray jArray = new JSONArray(maxFreqs);
        listener.cpuMaxFreqsLoaded(jArray.toString());
        Log.i("GB Stress Test", "Finished - " + jArray.toString());
    }
}
