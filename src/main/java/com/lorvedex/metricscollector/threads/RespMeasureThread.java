/*
 * Analyses a recorded session directory. It reads length-delimited protobuf logs of accessibility
 * events, touch events and frame draw timestamps, then relates each touch event to the burst of
 * frames that follows it and logs responsiveness and jank figures. run() fixes the order: access
 * and touch reads guarded by file checks, then frame timestamps, percentiles and clustering, then
 * per-event matching. State passes only through the list fields, so readFrameTs must fill the draw
 * lists before calcPercentiles and clusterTimes run, and clusterTimes must build the cluster lists
 * before the matching loop uses them. Results go only to the log.
 */
package com.lorvedex.metricscollector.threads;

import android.util.Log;

import com.lorvedex.metricscollector.protobuf.AccessEventsPBMessage;
import com.lorvedex.metricscollector.protobuf.JankTimestampsPBMessage;
import com.lorvedex.metricscollector.protobuf.TouchEventsPBMessage;
import com.lorvedex.metricscollector.utils.TouchEvent;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RespMeasureThread extends Thread {

    /**
     * Draw start and finish timestamps are kept index-aligned: element i of each list belongs to
     * the same frame, and every consumer pairs them by index. They are divided by 1000000 wherever
     * milliseconds are needed.
     */
    private ArrayList<Long> mDrawStartedList;
    private ArrayList<Long> mDrawFinishedList;
    private ArrayList<TouchEvent> mTouchEventList;
    private ArrayList<Long> mClickTsList;
    private ArrayList<Long> mActChangedList;
    /**
     * Parallel lists of frame bursts built by clusterTimes; cluster k of the starts pairs with
     * cluster k of the finishes.
     */
    private ArrayList<ArrayList<Long>> clustersDrawStarted;
    private ArrayList<ArrayList<Long>> clustersDrawFinished;
    /**
     * The vsync period, in the same unit as the draw timestamps, taken from the frame messages.
     * Zero disables jank counting.
     */
    private int mVsync;
    private String filePath;

    /**
     * run() reads every input file relative to this directory, so set it before start().
     */
    public void setFileName(String name) {
        filePath = name;
    }

    /**
     * Each frame time is finish minus start, truncated to whole milliseconds. A percentile is the
     * element at index floor(size * p) of the sorted list. For example, 20 frames give indices 18,
     * 19 and 19 for the 90th, 95th and 99th.
     */
    private void calcPercentiles() {

        ArrayList<Long> frametimes = new ArrayList<>();
        int i = 0;

        // Indexing mDrawFinishedList by the loop counter relies on both lists having the same
        // length.
        for (long startTs : mDrawStartedList) {
            long endTs = mDrawFinishedList.get(i);
            frametimes.add((endTs - startTs) / 1000000);
            i++;
        }

        Collections.sort(frametimes);
        int size = frametimes.size();
        long percentile_90 = frametimes.get(((int) ((double) size * 0.9)));
        long percentile_95 = frametimes.get(((int) ((double) size * 0.95)));
        long percentile_99 = frametimes.get(((int) ((double) size * 0.99)));


        Log.i("MetricsCollector1", "90th Percentile - " + percentile_90);
        Log.i("MetricsCollector1", "95th Percentile - " + percentile_95);
        Log.i("MetricsCollector1", "99th Percentile - " + percentile_99);

    }

    private void overlayImage(TouchEvent touchEvent) {

        long touchTs = touchEvent.getStartTs();

        int fileNamesCount;
        long beforeTs;
        long afterTs;
        String lastAfterFileTs, lastBeforeFileTs;
        lastAfterFileTs = lastBeforeFileTs = "";

        String dirName = filePath + "/fbsnapshots/";

        // list() returns null when the directory is absent or unreadable, and the check below
        // treats that the same as an empty directory.
        String[] fileNames = new File(dirName).list();

        if (fileNames != null && (fileNamesCount = fileNames.length) > 0) {
            Arrays.sort(fileNames);

            for (String name : fileNames) {
                if (Long.parseLong(name) > touchTs) {
                    break;
                }
            }

            beforeTs = Long.parseLong(fileNames[0]);
            if (touchTs < beforeTs) {
                lastBeforeFileTs = fileNames[0];
            }

            afterTs = Long.parseLong(fileNames[fileNamesCount - 1]);
            if (touchTs > afterTs) {
                lastAfterFileTs = fileNames[fileNamesCount - 1];
            }
        }

    }

    public void run() {

        Thread.currentThread().setName(this.getClass().getSimpleName());

        // Access events are read only when both the frame timestamp file and the access usage file
        // exist and are non-empty.
        if (checkAccessFilesExist(filePath)) {
            readAccessClicks();
        }

        // Touch events are read only when both the frame timestamp file and the touch events file
        // exist and are non-empty. Otherwise mTouchEventList stays null and no analysis runs.
        if (checkTouchFilesExist(filePath)) {
            readTouchEvents();
        }

        // Analysis needs at least one touch event. Reaching this point means checkTouchFilesExist
        // already confirmed the frame file is non-empty.
        if (mTouchEventList != null && mTouchEventList.size() > 0) {
            readFrameTs();
            calcPercentiles();
            clusterTimes();

            for (TouchEvent touchEvent : mTouchEventList) {

                long startTs = touchEvent.getStartTs();

                int index = 0;
                long matchTs = 0;
                Log.i("MetricsCollector1", "Event - " + touchEvent.getEventType() + " at " + startTs);
                overlayImage(touchEvent);

                // Each event is matched to the first cluster whose first frame, in milliseconds,
                // starts after the event timestamp, so event times must be milliseconds on the
                // same clock. For a TOUCH, responsiveness is the gap from the touch to that
                // cluster's last frame start. For example, a touch at 1000 ms with a last frame at
                // 1240 ms gives 240ms.
                for (ArrayList<Long> cluster : clustersDrawStarted) {
                    if (cluster.get(0) / 1000000 > startTs) {
                        Log.i("MetricsCollector1", "Cluster " + index + " matches ,num frames - " + cluster.size());
                        if (touchEvent.getEventType() == TouchEventsPBMessage.TouchEventsMessage.EventType.TOUCH) {
                            matchTs = (cluster.get(cluster.size() - 1) / 1000000) - startTs;
                            Log.i("MetricsCollector1", "Touch responsiveness - " + matchTs + "ms");
                        }
                        // index tracks the cluster position, so the matching finish cluster is
                        // passed alongside.
                        calcJanksInCluster(cluster, clustersDrawFinished.get(index));
                        break;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Expresses each frame's duration as a count of vsync periods, rounded up. A jank is counted
     * whenever that count differs from the previous frame's, and frames over two periods count as
     * high latency. With a vsync of 16 units, durations of 10, 20, 20 and 40 give counts 1, 2, 2
     * and 3: two janks and one high-latency frame. A single-frame cluster or a zero vsync reports
     * zero.
     */
    private int calcJanksInCluster(ArrayList<Long> startCluster, ArrayList<Long> endCluster) {

        int numJanks = 0;
        int numHighLat = 0;
        double currentVal;
        long vSync = mVsync;
        if (vSync > 0) {
            if (startCluster.size() > 1 && endCluster.size() > 1) {
                // a jank is a change in the number of vsync periods a frame took
                double previousVal = Math.ceil((double) (endCluster.get(0) - startCluster.get(0)) / (double) vSync);
                for (int i = 1; i < startCluster.size(); i++) {
                    currentVal = Math.ceil((double) (endCluster.get(i) - startCluster.get(i)) / (double) vSync);
                    if (currentVal > 2) {
                        numHighLat++;
                    }
                    if (currentVal != previousVal) {
                        numJanks++;
                    }
                    previousVal = currentVal;
                }
            }
        }

        Log.i("MetricsCollector1", "Num janks in cluster  - " + numJanks);
        Log.i("MetricsCollector1", "Num frames with huge latencies - " + numHighLat);

        return numJanks;
    }


    /**
     * Splits the draw start timestamps into bursts, starting a new cluster whenever the gap from
     * the previous frame start exceeds 500 ms. For example, starts at 0, 16, 33 and 900 ms give
     * clusters [0, 16, 33] and [900]. Finish timestamps are copied into a parallel cluster by the
     * same index.
     */
    private void clusterTimes() {

        ArrayList<Long> frameCluster = new ArrayList<>();
        ArrayList<Long> frameClusterEnds = new ArrayList<>();
        clustersDrawStarted = new ArrayList<>();
        clustersDrawFinished = new ArrayList<>();
        long currentFrameTs;
        long startFrameTs = 0;
        int i = 0;

        // With no frames the loop never runs, and one empty cluster is still added at the end.
        if (mDrawStartedList.size() > 0) {
            startFrameTs = mDrawStartedList.get(0);
        }

        for (long vSyncTs : mDrawStartedList) {
            currentFrameTs = vSyncTs;
            if ((currentFrameTs - startFrameTs) / 1000000 > 500) {
                clustersDrawStarted.add(frameCluster);
                clustersDrawFinished.add(frameClusterEnds);
                frameCluster = new ArrayList<>();
                frameClusterEnds = new ArrayList<>();
            }
            frameCluster.add(currentFrameTs);
            frameClusterEnds.add(mDrawFinishedList.get(i));
            i++;
            startFrameTs = currentFrameTs;
        }

        // The last open cluster is closed here, because the loop closes a cluster only when the
        // next gap begins.
        clustersDrawStarted.add(frameCluster);
        clustersDrawFinished.add(frameClusterEnds);

        Log.i("MetricsCollector1", "Num Clusters - " + clustersDrawStarted.size());
        Log.i("MetricsCollector1", "Total Frames - " + mDrawStartedList.size());
    }

    /**
     * Collapses long gestures into one TouchEvent. The first LONG_SWIPE, LONG_TOUCH or
     * LONG_ACTION_END with no gesture open sets the type, start time and first coordinates. Later
     * long messages are ignored until a LONG_ACTION_END sets the end time and stores the event.
     * Every other event type becomes its own event with only a start time.
     */
    private void readTouchEvents() {

        FileInputStream fis = null;
        DataInputStream dis;
        TouchEventsPBMessage.TouchEventsMessage eventMessage;
        // True while no long gesture is open.
        boolean stateStartFound = true;
        String eventFilePath = filePath + "/TouchEventsMessage";
        mTouchEventList = new ArrayList<>();
        TouchEvent newEvent = null;

        try {
            fis = new FileInputStream(eventFilePath);
            dis = new DataInputStream(fis);

            while (dis.available() != 0) {

                eventMessage = TouchEventsPBMessage.TouchEventsMessage.parseDelimitedFrom(dis);
                if (eventMessage.getEventType() == TouchEventsPBMessage.TouchEventsMessage.EventType.LONG_SWIPE ||
                        eventMessage.getEventType() == TouchEventsPBMessage.TouchEventsMessage.EventType.LONG_TOUCH ||
                        eventMessage.getEventType() == TouchEventsPBMessage.TouchEventsMessage.EventType.LONG_ACTION_END) {

                    if (stateStartFound) {
                        newEvent = new TouchEvent();
                        newEvent.setEventType(eventMessage.getEventType());
                        newEvent.setStartTs(eventMessage.getTimeStamp());
                        // Only the first coordinate sample is kept, so each message must carry at
                        // least one x and y value.
                        newEvent.setxCoord(eventMessage.getXvals(0));
                        newEvent.setyCoord(eventMessage.getYvals(0));
                        stateStartFound = false;
                    }
                    if (eventMessage.getEventType() == TouchEventsPBMessage.TouchEventsMessage.EventType.LONG_ACTION_END) {
                        if (newEvent != null) {
                            newEvent.setEndTs(eventMessage.getTimeStamp());
                            mTouchEventList.add(newEvent);
                            stateStartFound = true;
                        }
                    }

                } else {
                    TouchEvent shortEvent = new TouchEvent();
                    shortEvent.setEventType(eventMessage.getEventType());
                    shortEvent.setStartTs(eventMessage.getTimeStamp());
                    shortEvent.setxCoord(eventMessage.getXvals(0));
                    shortEvent.setyCoord(eventMessage.getYvals(0));
                    mTouchEventList.add(shortEvent);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(fis);
        }
    }

    /**
     * Concatenates all messages' draw timestamps in file order. vsync is taken from the first
     * message that reports a non-zero value.
     */
    private void readFrameTs() {

        FileInputStream fis = null;
        DataInputStream dis;
        JankTimestampsPBMessage.JankTimestampsMessage timestampsMessage;
        String timeStampsPath = filePath + "/JankTimestampsMessage";

        mDrawStartedList = new ArrayList<>();
        mDrawFinishedList = new ArrayList<>();

        try {
            fis = new FileInputStream(timeStampsPath);
            dis = new DataInputStream(fis);

            while (dis.available() != 0) {

                timestampsMessage = JankTimestampsPBMessage.JankTimestampsMessage.parseDelimitedFrom(dis);

                if (mVsync == 0) {
                    mVsync = timestampsMessage.getVSync();
                }

                mDrawStartedList.addAll(timestampsMessage.getDrawStartedList());
                mDrawFinishedList.addAll(timestampsMessage.getDrawFinishedList());
            }

            dis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(fis);
        }
    }

    /**
     * Shared close helper. A close failure is only printed, so the callers' finally blocks do not
     * throw.
     */
    private static void closeStream(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects timestamps of view clicks and window state changes; other accessibility event types
     * are skipped.
     */
    private void readAccessClicks() {

        FileInputStream fis = null;
        DataInputStream dis;
        AccessEventsPBMessage.AccessEventMessage eventMessage;
        String eventFilePath = filePath + "/AccessUsageMessage";

        mClickTsList = new ArrayList<>();
        mActChangedList = new ArrayList<>();

        try {
            fis = new FileInputStream(eventFilePath);
            dis = new DataInputStream(fis);

            while (dis.available() != 0) {

                eventMessage = AccessEventsPBMessage.AccessEventMessage.parseDelimitedFrom(dis);

                if (eventMessage.getEventType() == AccessEventsPBMessage.AccessEventMessage.EventType.VIEW_CLICKED) {
                    mClickTsList.add(eventMessage.getTimeStamp());
                    Log.i("MetricsCollector1", "Click registered at - " + eventMessage.getTimeStamp());
                }

                if (eventMessage.getEventType() == AccessEventsPBMessage.AccessEventMessage.EventType.WIN_STATE_CHANGED) {
                    mActChangedList.add(eventMessage.getTimeStamp());
                    Log.i("MetricsCollector1", "New Activity - " + eventMessage.getClassName());
                }
            }

            dis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(fis);
        }
    }

    /**
     * True only when both the frame timestamp file and the access usage file exist and are
     * non-empty.
     */
    public static final boolean checkAccessFilesExist(String path) {

        String useFile = path + "/JankTimestampsMessage";
        File componentFile = new File(useFile);
        boolean state2 = false;

        if (componentFile.exists() && componentFile.length() > 0) {
            state2 = true;
        }

        useFile = path + "/AccessUsageMessage";
        componentFile = new File(useFile);

        boolean state1 = false;
        if (componentFile.exists() && componentFile.length() > 0) {
            state1 = true;
        }

        if (state1 && state2) {
            return true;
        }
        return false;
    }

    /**
     * True only when both the frame timestamp file and the touch events file exist and are
     * non-empty.
     */
    public static final boolean checkTouchFilesExist(String path) {

        String useFile = path + "/JankTimestampsMessage";
        File componentFile = new File(useFile);
        boolean state2 = false;

        if (componentFile.exists() && componentFile.length() > 0) {
            state2 = true;
        }

        useFile = path + "/TouchEventsMessage";
        componentFile = new File(useFile);

        boolean state1 = false;
        if (componentFile.exists() && componentFile.length() > 0) {
            state1 = true;
        }

        if (state1 && state2) {
            return true;
        }
        return false;
    }
}
