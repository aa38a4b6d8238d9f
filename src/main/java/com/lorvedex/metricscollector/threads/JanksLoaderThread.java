package com.lorvedex.metricscollector.threads;

import com.lorvedex.metricscollector.protobuf.JankTimestampsPBMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Reads the JankTimestampsMessage entries and writes them to FrameTimestamps.csv in proper format
 *
 */
public class JanksLoaderThread extends Thread {

    /**
     * Holds a directory path, not a file name. It must be set before start(), because run() looks
     * for JankTimestampsMessage inside it.
     */
    private String filePath;

    @Override
    public void run() {
        // An absent or empty input file leaves no FrameTimestamps.csv at all, rather than a CSV
        // with only a header.
        if(jankFileExists(filePath)) {
            writeJankCsv();
        }
    }

    /**
     * Using this method to write janks timestamps in the standard CSV format
     */
    private void writeJankCsv() {
        String jankFilePath = filePath + "/JankTimestampsMessage";
        // The Jank Timestamps CSV's file path
        String csvFilePath = filePath + "/FrameTimestamps.csv";
        FileWriter fileWriter = null;
        DataInputStream dataInputStream = null;
        try {
            fileWriter = new FileWriter(csvFilePath);
            FileInputStream fileInputStream = new FileInputStream(jankFilePath);
            dataInputStream = new DataInputStream(fileInputStream);

            // Write the header line
            String headerLine = "Frame Started,Last Vsync,Frame Finished";
            fileWriter.append(headerLine);
            fileWriter.append("\n");

            // The input is a series of length-delimited messages read back to back, until the
            // stream reports no more bytes.
            while (dataInputStream.available() != 0) {
                JankTimestampsPBMessage.JankTimestampsMessage jankTimestampsPBMessage = null;
                jankTimestampsPBMessage = JankTimestampsPBMessage.JankTimestampsMessage.parseDelimitedFrom(dataInputStream);

                List<Long> frameStartedArray = jankTimestampsPBMessage.getDrawStartedList();
                List<Long> frameFinishedArray = jankTimestampsPBMessage.getDrawFinishedList();
                List<Long> vSyncArray = jankTimestampsPBMessage.getLastVsyncList();

                // A message is written only if all three lists are non-empty and the same length.
                // A message with mismatched lengths is dropped whole, never partly written.
                if ((frameStartedArray.size() > 0) && (frameFinishedArray.size() > 0) && (frameStartedArray.size() == frameFinishedArray.size()) && (vSyncArray.size() == frameFinishedArray.size())) {
                    // Safety check : all arrays will be with the same size.
                    for (int i = 0; i < frameFinishedArray.size(); i++) {

                        // Integer division drops the remainder, so 16667999 becomes 16667. All
                        // three columns are divided the same way.
                        fileWriter.append(Long.toString(frameStartedArray.get(i) / 1000)); // First Column
                        fileWriter.append(",");
                        fileWriter.append(Long.toString(vSyncArray.get(i) / 1000)); // Second Column
                        fileWriter.append(",");
                        fileWriter.append(Long.toString(frameFinishedArray.get(i) / 1000)); // Third Column
                        fileWriter.append("\n");
                    }
                }
            }

            dataInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when reading fails, so any rows appended before the error are still
            // flushed to the CSV.
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                System.out.println("Error while flushing/closing fileWriter !!!");
                e.printStackTrace();
            }
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Using this method to check if jank timestamps entries were recorded (i.e exists in the file)
     * @param directoryToSearchIn : the directory that contains Jank Timestamps tmp file
     * @return TRUE : file exists and its length > 0, otherwise returns FALSE
     */
    private static final boolean jankFileExists(String directoryToSearchIn) {
        // This name must match the one writeJankCsv opens.
        File configFile = new File(directoryToSearchIn + "/JankTimestampsMessage");
        return (configFile.exists() && configFile.length() > 0);
    }

    public void setFileName(String filePath)
    {
        this.filePath = filePath;
    }
}
