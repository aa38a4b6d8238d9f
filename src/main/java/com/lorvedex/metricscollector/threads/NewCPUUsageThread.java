/*
 * Samples CPU load at a fixed interval through the native CpuStats calls and passes batches of
 * samples to NewCpuUsageWriterThread. It reads the profiled app's process and, optionally, this
 * process and the daemon, plus system-wide load and each core's frequency and online state. run
 * first gets the sum of per-core maximum frequencies from shared preferences, running a discovery
 * task if none is stored. It then waits for the pids and chooses between direct /proc reads and
 * the daemon socket before entering the sampling loop. Samples fill five slots; each full batch is
 * written, and the partial batch is written when the loop stops. The setters feed fields that run
 * reads, and the shared WaitObject's running condition is what ends the loops.
 */
package com.lorvedex.metricscollector.threads;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.lorvedex.metricscollector.asynctasks.MaxFreqDiscoveryTask;
import com.lorvedex.metricscollector.interfaces.IMetricsWrittenListener;
import com.lorvedex.metricscollector.interfaces.MaxFreqsLoadedListener;
import com.lorvedex.metricscollector.interfaces.NewCpuUsageWriterListener;
import com.lorvedex.metricscollector.jni.CpuStats;
import com.lorvedex.metricscollector.jni.DaemonInterface;
import com.lorvedex.metricscollector.jni.ThreadInfo;
import com.lorvedex.metricscollector.utils.CpuStatsException;
import com.lorvedex.metricscollector.utils.GenUtils;
import com.lorvedex.metricscollector.utils.JsonUtils;
import com.lorvedex.metricscollector.utils.ProcessNotFoundException;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.lorvedex.metricscollector.utils.WaitObject;

import debug.logging.DebugLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import org.json.JSONException;

/**
 * A thread that reports its final write through IMetricsWrittenListener and receives discovered
 * maximum frequencies as a MaxFreqsLoadedListener.
 */
public class NewCPUUsageThread extends Thread implements MaxFreqsLoadedListener
{
  /**
   * Zero until setDaemonPid is called, and findPids reports failure while it stays zero.
   */
  private int mDaemonPid;
  private File mBaseDir;
  private SharedPreferences mCpuPref;
  private String mMetrPackageName;
  private String mPackageName;
  private boolean mKeepRunning;
  /**
   * Interval in milliseconds; it is used both as the wait time and as a divisor of 1000 for thread
   * sampling.
   */
  private int samplingRate;
  private SocketThread socketThread;
  private IMetricsWrittenListener mMetricsWrittenListener;
  /**
   * Shared monitor whose running condition is re-read after every wait; it is the only way the
   * loops learn to stop.
   */
  private WaitObject mWaitObject;
  private int mPid;
  /**
   * The three output streams are opened only when no socketThread is set; otherwise they stay
   * null.
   */
  private DataOutputStream cpuFreqFile = null;
  private DataOutputStream cpuUsageFile = null;
  private DataOutputStream cpuCoresFile = null;
  private boolean collectTotal;
  private boolean collectSelf;
  private boolean collectThreads;
  private ActivityManager mManager;
  private int metricsPid;
  /**
   * Set as a side effect of getMaxFreqSum and sizes the per-core arrays in run.
   */
  private int numCores;


  /**
   * collectSelf and collectTotal keep Java's default of false until their setters are called.
   */
  public NewCPUUsageThread(int samplingRate){
    this.samplingRate = samplingRate;
    this.collectThreads = false;
  }

  public SocketThread getSocketThread()
  {
    return socketThread;
  }

  public void setSocketThread(SocketThread socketThread) {
    this.socketThread = socketThread;
  }

  public void setMetricsWrittenListener(IMetricsWrittenListener aMetricsWrittenListener) {
    this.mMetricsWrittenListener = aMetricsWrittenListener;
  }

  public void setCollectThreads(boolean collectThreads) {
    this.collectThreads = collectThreads;
  }

  public void setCollectSelf(boolean collectSelf) {
    this.collectSelf = collectSelf;
  }

  public void setCollectTotal(boolean collectTotal) {
    this.collectTotal = collectTotal;
  }

  /**
   * Only mPid is looked up again; the daemon pid and this process's pid come from fields, so all
   * three must be nonzero for true.
   */
  private boolean findPids(){
    mPid = ProcessUtils.findPid(mManager, mPackageName);
    DebugLog.log(1, "findPids mPid, mDaemonPid, and metricsPid: " + mPid + " / " + mDaemonPid + " / " + metricsPid);
    return mPid != 0 && mDaemonPid != 0 && metricsPid != 0;
  }


  @Override
  public void run() {
    // The thread is named after its class so its log lines can be told apart.
    Thread.currentThread().setName(getClass().getSimpleName());
    boolean foundPids = false;
    long maxFreqSum = 0;
    mKeepRunning = true;
    mPid = 0;
    metricsPid = android.os.Process.myPid();
    // True on API 21 and later, since KITKAT_WATCH is API 20.
    boolean isApi21Lollipop = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;

    maxFreqSum = getMaxFreqSum();

    // A zero sum means nothing is stored, the JSON is malformed, or the count does not match
    // numCores. The task gets this as its listener and is run on this thread, so cpuMaxFreqsLoaded
    // can store the list before it is read again.
    if(maxFreqSum == 0){
      DebugLog.log(1, "maxFrequencySum is 0");
      MaxFreqDiscoveryTask cpuTask = new MaxFreqDiscoveryTask(this, true);
      cpuTask.run();
      maxFreqSum = getMaxFreqSum();
    }

    // Use the daemon for cpu frequencies if the preference is set
    boolean useDeamonForCpuFeq = mCpuPref.getBoolean("CPUFREQ_DAEMON", false);

    // cpuMaxFreqsLoaded also stores CPUFREQ_DAEMON as true, so a discovery run switches this
    // branch on for later runs.
    if (useDeamonForCpuFeq) {
      DebugLog.log(1, "useDeamonForCpuFeq is true");
      CpuStats.use_gb_daemon_cpu_freq(1);
    }

    /**
     * Make sure we have a valid Pid to start with
     */
    while (!foundPids && mKeepRunning) {
      // Polls once per second until all pids are known; an interrupt is only logged and polling
      // goes on.
      foundPids = findPids();
      if (!foundPids)
      {
        try
        {
          synchronized (mWaitObject)
          {
            mWaitObject.wait(1000);
            mKeepRunning = mWaitObject.getRunningCond();
          }
        } catch (InterruptedException ex) {
          DebugLog.log(1, "InterruptedException: "+ ex.getStackTrace().toString());
        }
      }
    }

    if (foundPids && mKeepRunning)
    {
      // If either /proc file is unreadable, API 21+ switches the native side to daemon mode over
      // port 16125. Older APIs end sampling instead, though the final write below still runs.
      boolean isPidStatReadBle = checkPerms("/proc/" + mPid + "/stat");
      boolean isProcStatReadBle = checkPerms("/proc/stat");
      DebugLog.log(1, "isPidStatReadable and isProcStatReadable is : "  +isPidStatReadBle + " / " + isProcStatReadBle);
      if (!isPidStatReadBle || !isProcStatReadBle) {
        if (isApi21Lollipop)
        {
          //It we have to use the daemon for /pid/stat
          CpuStats.use_gb_daemon(1);
          DaemonInterface.connectCpuSocketDaemon(16125);
          DebugLog.log(1, "No perms to read pid stat - using daemon");
        }
        else
        {
          DebugLog.log(1, "Perms available to read pid stat");
          mKeepRunning = false;
        }
      }

      // FileOutputStream without append truncates files from earlier runs. A failed open stops
      // sampling, and closeFiles skips any stream left null.
      if (socketThread == null) {
        try {
          cpuFreqFile = new DataOutputStream(new FileOutputStream(new File(mBaseDir, "CPUFrequencyMessage")));
          cpuUsageFile = new DataOutputStream(new FileOutputStream(new File(mBaseDir, "CPUUsageMessage")));
          cpuCoresFile = new DataOutputStream(new FileOutputStream(new File(mBaseDir, "CPUCoresUsageMessage")));
        } catch (FileNotFoundException e) {
          DebugLog.log(1, "FileNotFoundException: "+ e.getStackTrace().toString());
          e.printStackTrace();
          mKeepRunning =false;
        }
      }

      int [] pids;
      // Slot 0 is always the profiled app; with collectSelf, slot 1 is this process and slot 2 is
      // the daemon.
      if ( collectSelf ) {
        pids = new int[]{ mPid, metricsPid, mDaemonPid};
        DebugLog.log(1, "collectSelf is true mPid, metricsPid, mDaemonPid: "+ mPid + " / " + metricsPid + " / " + mDaemonPid);
      } else {
        pids = new int[]{ mPid };
        DebugLog.log(1, "collectSelf is false mPid: " + mPid );
      }

      // First index is the sample slot (0–4) in the current batch, second is the pid or core
      // index.
      float[][] pidUtilization = (float[][]) Array.newInstance(float.class, 5, pids.length);
      float[] sysUtilization = new float[5];
      float[][] coreFrequencies = (float[][]) Array.newInstance(float.class, 5, numCores);
      boolean[][] coreStatus = (boolean[][]) Array.newInstance(boolean.class, 5, numCores);

      // Up to eight threads per sample slot. Slots where threads were not sampled stay null.
      TmpThread [][] threads = (TmpThread[][]) Array.newInstance(TmpThread.class, 5, 8);
      long [] timeStamp = new long[5];
      int curIndex = 0;

      // Milliseconds from nanoTime, which is monotonic, so wall-clock changes do not skew the
      // wait.
      long startMillis = System.nanoTime() / 1000000;

      try {
        DebugLog.log(1, "Cpu Init called with - numCores - " + numCores + " - maxFreqSum - " +  maxFreqSum);
        // A CpuStatsException stops sampling. A ProcessNotFoundException only clears mPid, so the
        // loop rediscovers the app and initializes again.
        CpuStats.init(numCores, maxFreqSum, pids, pids.length);
      } catch (CpuStatsException ex) {
        DebugLog.log(1, "CpuStatsException: "+ ex.getStackTrace().toString());
        ex.printStackTrace();
        mKeepRunning =false;
      } catch (ProcessNotFoundException ex) {
        DebugLog.log(1, "ProcessNotFoundException: "+ ex.getStackTrace().toString());
        mPid = 0;
      }

      // Frequency data comes from time_in_state if present, else from scaling_cur_freq on every
      // core, else none is read.
      boolean useTimeInState = CpuStats.is_time_in_state_available() > 0;
      boolean cpuFreqAvailable = false;
      if (!useTimeInState)
      {
        DebugLog.log(1, "No time in state info available - checking cur_freq");
        cpuFreqAvailable = CpuStats.is_scaling_cur_freq_available(numCores) > 0;

        if (!cpuFreqAvailable)
        {
          DebugLog.log(1, "No permission to read cur_freq either");
        }
      }

      long elapsedTime;

      boolean isCpuFreqAvailable = useTimeInState || cpuFreqAvailable;

      long threadDeltaTime = 0;//This ensures we start adding up at the zero second mark

      while (mKeepRunning) {

        try {
          // After the app process is lost, the native state is torn down and rebuilt with the new
          // pid in slot 0.
          if (mPid == 0) {
            findPids();
            pids[0] = mPid;
            if (mPid > 0) {
              CpuStats.destroy();
              CpuStats.init(numCores, maxFreqSum, pids, pids.length);
            }
          }
        } catch (ProcessNotFoundException ex) {
          DebugLog.log(1, "run() ProcessNotFoundException: "+ ex.getStackTrace().toString());
          ex.printStackTrace();
        }

        try {

          // Elapsed time covers the previous sample's processing, so the wait is shortened to keep
          // the period: with rate 250 and 40 ms used, it waits 210. Values of 250 or more reset to
          // 0, so the argument stays positive; wait(0) would block until notified.
          elapsedTime = (System.nanoTime() / 1000000) - startMillis;

          elapsedTime = elapsedTime < samplingRate ? elapsedTime : 0;

          try
          {
            // The condition is checked before waiting, so a stop request is not slept through, and
            // again after waking.
            synchronized (mWaitObject) {
              mKeepRunning = mWaitObject.getRunningCond();
              if (mKeepRunning) {
                mWaitObject.wait((samplingRate - elapsedTime));
                mKeepRunning = mWaitObject.getRunningCond();
              }
            }
          } catch (InterruptedException ex) {
            DebugLog.log(1, "mWaitObject.getRunningCond() InterruptedException: "+ ex.getStackTrace().toString());
            ex.printStackTrace();
            mKeepRunning = false;
          }


          startMillis = System.nanoTime() / 1000000;

          // The timestamp marks the end of the wait, just before the stats for this slot are read.
          timeStamp[curIndex] = startMillis;

          CpuStats.read_stats();

          for (int ind = 0; ind < pids.length; ind++) {

            if (ind == 0) { //We are looking at mPid here

              try {
                if (mPid != 0) {
                  // When /proc/<pid>/stat was readable at start, the direct reader is used;
                  // otherwise the _nougat variant is used.
                  if (isPidStatReadBle) {
                    DebugLog.log(1,"isPidStatReadBle is false execute CpuStats.read_stats_pid" );
                    CpuStats.read_stats_pid(ind);
                  }else{
                    DebugLog.log(1,"isPidStatReadBle is true execute CpuStats.read_stats_pid_nougat" );
                    CpuStats.read_stats_pid_nougat(ind);
                  }
                }
              } catch (ProcessNotFoundException e) {
                DebugLog.log(1,"ProcessNotFoundException: "+ e.getStackTrace().toString() );
                if (ind == 0) {
                  DebugLog.log(1, "mPid is set to zero : " );
                  mPid = 0; //trigger a mPid rediscovery on the next loop
                  continue; // skip thread collection for the lost process
                } else {
                  e.printStackTrace();
                }

              }
            }

            if (collectThreads && ind == 0) //We are only looking at mPid here
            {

              // Delta time builds up every sample but threads are read only every
              // 1000/samplingRate slots. With rate 250 that is slots 0 and 4, so the read at slot
              // 4 divides by four samples' worth of delta.
              threadDeltaTime+= CpuStats.get_pid_delta_time(0);

              if(curIndex % (1000 / samplingRate) == 0  ) {


                if (isPidStatReadBle) {
                  DebugLog.log(1,"isPidStatReadBle is true execute  CpuStats.read_threads_stats_pid");
                  CpuStats.read_threads_stats_pid(0);
                }else{
                  DebugLog.log(1,"isPidStatReadBle is true execute CpuStats.read_threads_stats_pid_nougat");
                  CpuStats.read_threads_stats_pid_nougat(0);
                }
                threads[curIndex] = convertThreads(CpuStats.get_threads(0), 8, threadDeltaTime);
                threadDeltaTime = 0;
              }

            }

          }

          // Frequency stats are read once per sample, after the per-pid reads.
          if (useTimeInState) {
            CpuStats.read_all_freq_stats();
          } else if (cpuFreqAvailable) {
            CpuStats.read_alternate_freq_stats();
          }

          // With no frequency source, the load getters replace the utilization getters for pids
          // and the system.
          boolean cpustat_available = false;
          if (isCpuFreqAvailable) {
            cpustat_available = true;
          }

          for (int ind = 0; ind < pids.length; ind++) {

            // -1 marks the app's slot while its process is missing, so the writer can tell it
            // apart from zero load.
            if (ind == 0 && mPid == 0) {
              pidUtilization[curIndex][ind] = -1;
              continue;
            }
            if (cpustat_available) {
              pidUtilization[curIndex][ind] = CpuStats.get_cpu_pid_utilization(ind);
              DebugLog.log(1,"get_cpu_pid_utilization "+pidUtilization[curIndex][ind]);
            } else {
              pidUtilization[curIndex][ind] = CpuStats.get_cpu_pid_load(ind);
              DebugLog.log(1,"get_cpu_pid_load "+pidUtilization[curIndex][ind]);
            }

          }

          // Without collectTotal the system slot keeps its default 0.
          if ( collectTotal )
            if (cpustat_available) {
              sysUtilization[curIndex] = CpuStats.get_cpu_sys_utilization();
              DebugLog.log(1,"get_cpu_sys_utilization "+sysUtilization[curIndex]);
            } else {
              sysUtilization[curIndex] = CpuStats.get_total_sys_load();
              DebugLog.log(1,"get_total_sys_load " + sysUtilization[curIndex]);
            }

          for ( int i = 0; i < numCores; i++ ) {
            coreFrequencies[curIndex][i] = CpuStats.get_avg_cpu_freq(i);
            coreStatus[curIndex][i] = CpuStats.get_cpu_online(i);
            DebugLog.log(1,"get_avg_cpu_freq and  get_cpu_online"+ coreFrequencies[curIndex][i] +" / " + coreStatus[curIndex][i]);
          }

          curIndex++;

          // After the fifth sample the writer runs on this thread. New arrays are then made so the
          // next batch does not overwrite the ones just passed on.
          if (curIndex == 5) {
            curIndex = 0;

            Runnable r = new NewCpuUsageWriterThread(pidUtilization, sysUtilization, coreFrequencies, timeStamp, threads, coreStatus, 5)
                .setCpuFreqFile(cpuFreqFile)
                .setCpuUsageFile(cpuUsageFile)
                .setCpuCoresFile(cpuCoresFile)
                .setCollectSelf(collectSelf)
                .setCollectTotal(collectTotal)
                .setSocketThread(socketThread)
                .setFreqAvailable(isCpuFreqAvailable);

            r.run();
            pidUtilization = (float[][]) Array.newInstance(float.class, 5, pids.length);
            sysUtilization = new float[5];
            coreFrequencies = (float[][]) Array.newInstance(float.class, 5, numCores);
            timeStamp = new long[5];
            threads = (TmpThread[][]) Array.newInstance(TmpThread.class, 5, 8);
            coreStatus = (boolean[][]) Array.newInstance(boolean.class, 5, numCores);
          }

          // Skipped for a sample when either exception below leaves the try block early.
          CpuStats.swap_buffers();

        } catch (ProcessNotFoundException ex) {
          ex.printStackTrace();
          if (socketThread != null) {
            socketThread.sendError("Profiled App Killed", "Process " + mPackageName + " could not be found",true);
          }
        } catch (CpuStatsException ex) {
          ex.printStackTrace();
          mKeepRunning = false;
        }
      }

      // Native state is released before the last, partial batch is written.
      CpuStats.destroy();

      // curIndex here is the number of filled slots, 0 to 4, in the unwritten batch.
      Runnable r = new NewCpuUsageWriterThread(pidUtilization, sysUtilization, coreFrequencies,timeStamp, threads, coreStatus, curIndex)
              .setCpuFreqFile(cpuFreqFile)
              .setCpuUsageFile(cpuUsageFile)
              .setCpuCoresFile(cpuCoresFile)
              .setCollectSelf(collectSelf)
              .setCollectTotal(collectTotal)
              .setSocketThread(socketThread)
              .setListener(new NewCpuUsageWriterListener()
              {
                // Runs after the final write: files are closed, the daemon socket thread is
                // stopped, and the owner is told that metrics are written.
                @Override
                public void cpuUsageWritten()
                {
                  closeFiles();
                  DaemonInterface.stopCpuSocketThread();
                  mMetricsWrittenListener.metricsWritten();
                }
              });
      r.run();

    }
    else
    {
      // When pids were never found or sampling was stopped first, the owner is still notified,
      // just with no batch written.
      DaemonInterface.stopCpuSocketThread();
      mMetricsWrittenListener.metricsWritten();
    }
    DebugLog.log(1, "\"Cpu Called: ");
  }

  /**
   * Sums the stored maximum frequencies only when there is one per core. For example, [1800000,
   * 1800000, 2400000, 2400000] on four cores gives 8400000; any other count gives 0.
   */
  private long getMaxFreqSum() {
    // Check if max. cpu frequencies already loaded (load to shared preferences)
    String maxFreqs = mCpuPref.getString("MaxFrequencies", null);
    numCores = GenUtils.getNumCores();
    long[] frequencies;
    long maxFreqSum = 0;
    try {
      if (maxFreqs != null)
      {
        frequencies = JsonUtils.convertJsonArray(maxFreqs);

        if (frequencies.length == numCores)
        {
          for (long freqHertz : frequencies)
          {
            maxFreqSum += freqHertz;
          }
        }
      }
    } catch (JSONException ex) {
      DebugLog.log(1, "JSONException: "+ ex.getStackTrace().toString());
      ex.printStackTrace();
    }
    return maxFreqSum;
  }

  /**
   * True only if File.canRead reports that this process can read the path.
   */
  private boolean checkPerms(String filePath) {
    File file = new File(filePath);
    if(file.canRead()){
      return true;
    }else{
      return false;
    }
  }

  /**
   * Socket mode never opens the streams, so nothing is closed in that case.
   */
  private void closeFiles() {
    if (socketThread == null) { //Only do this if we are using the file system
      try {
        if (cpuFreqFile != null) cpuFreqFile.close();
        if (cpuUsageFile != null) cpuUsageFile.close();
        if (cpuCoresFile != null) cpuCoresFile.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }


  public void setWaitObject(WaitObject aWaitObject) {
    this.mWaitObject = aWaitObject;
  }

  public void setActivityManager(ActivityManager aManager) {
    this.mManager = aManager;
  }

  public void setProfiledPackageName(String packageName) {
    this.mPackageName = packageName;
  }

  public void setSelfPackageName(String aPackageName) {
    this.mMetrPackageName = aPackageName;
  }

  public void setBaseDir(File aBaseDir) {
    this.mBaseDir = aBaseDir;
  }

  /**
   * A zero pid keeps findPids failing, so run waits until it is stopped.
   */
  public void setDaemonPid(int aDaemonPid) {
    this.mDaemonPid = aDaemonPid;
  }

  public void setCpuPref(SharedPreferences aCpuPref) {
    this.mCpuPref = aCpuPref;
  }

  /***
   * Converts the thread list returned by CpuStats.get_threads() to TmpThread entries
   * @return  array of threads with their usage as a percentage of threadDeltaTime
   */
  private TmpThread[] convertThreads(ThreadInfo threads,int threadCount, long threadDeltaTime)
  {
    TmpThread result[] = new TmpThread[threadCount];
    ThreadInfo curThreadInfo;

    for (int i = 0; i < threadCount; i++)
    {
      curThreadInfo = CpuStats.threads_getitem(threads, i);
      // Null entries from the native list stay null in the result, keeping each thread at its
      // native index.
      if (curThreadInfo != null)
      {
        TmpThread curThread = new TmpThread();
        curThread.name = curThreadInfo.getName();
        curThread.usage = 0;

        // Usage is a percentage of the summed pid delta: 30 of 120 gives 25.0. A zero total leaves
        // 0 rather than dividing.
        if (threadDeltaTime > 0)
          curThread.usage = ((100.f * curThreadInfo.getDelta()) / (float) threadDeltaTime);
        result[i] = curThread;
      }
    }

    return result;
  }

  /**
   * One thread's name and its share, as a percentage, of the process's CPU time since the last
   * thread sample.
   */
  public static class TmpThread
  {
    public String name;
    public float usage;

    @Override
    public String toString()
    {
      return "[Name] " + name + " [Usage] " + usage;
    }
  }

  /**
   * Stores the discovered list and turns on daemon frequency reads; commit writes both before
   * returning.
   */
  @Override
  public void cpuMaxFreqsLoaded(String aMaxFreqs)
  {
    SharedPreferences.Editor editor = mCpuPref.edit();
    editor.putString("MaxFrequencies", aMaxFreqs);
    editor.putBoolean("CPUFREQ_DAEMON",true);
    editor.commit();
  }


}
