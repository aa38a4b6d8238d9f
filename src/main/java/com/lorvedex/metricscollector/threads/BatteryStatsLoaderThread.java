package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorvedex.errors.AppLogger;
import com.lorvedex.metricscollector.Constants;
import com.lorvedex.metricscollector.interfaces.BatStatsLoadedListener;
import com.lorvedex.metricscollector.protobuf.BatStatsPBMessage;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import debug.logging.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * In order to calculate battery consumption:
 * 1) We need to check if the batstats file exists. We obtain the file from the device:
 *    $ adb shell dumpsys batterystats > batstats.txt
 *
 * The bat stats file has 4 different sections in the body:
 *- History Detail
 *- History Events
 *- Per-PID Stats
 *- Statistics since last charge
 *We need to parse the file for different sections to retrieve information needed to compute battery consumption.
 *
 *   History Detail
 *   RESET:TIME: 2016-11-07-18-45-31
 *   9.659 (1) 085 ____ ___ (fl=## 3/5 +running=215s) /proc/stat: 17063 199 5160 930075 218 255 108 0 0 0 range: 0-23302; 15854 packets over 04m 26s 45 x
 *
 *   History Events
 *   +180s          -- 164366			                +job=7:"com.google.android.gms"
 *   +1h39m29s293ms -- -job=7:"com.google.android.gms"
 *   For History Events, the times are measured from the beginning of bat. stats collection.
 *   A start and end event such as a job, proc, or running, needs to be matched to get the full time duration (start+end).
 *
 *   Per-PID Stats
 *   Each line holds the uid at index 1 and the total time at index 4; times are summed per uid.
 *
 *   Statistics since last charge
 *   Estimated power use (mAh):
 *   (0)      Capacity: 5751, Computed drain: 1110, actual drain: 949-1138
 *   (1)    Uid u0a86: 134 ( cpu=128 fg=6 ) Including smearing: 755
 *   (2)   Screen: 611
 *   (3)   Cell standby: 56
 *   (4)   Idle: 2
 *   (5)   Uid 0: 18 ( sensor=18 )
 *
 */
public class BatteryStatsLoaderThread extends Thread {
    private String filePath;
    BatStatsLoadedListener listener;
    Context context;
    /**
     * 0 means unknown; run() parses the file only in that case.
     */
    int capacity = 0;

    //Maps for main categories that have sub-categories.
    Map<String, Map<String, Long>> eventsWithSubCat;
    Map<String, Long> eventsWithoutSubCat;
    //Assuming that wakelocks and other same event that have the same labels but different content
    //will never happen at the exact same time. We can ignore moving these duplicate events from
    //In and Out in our parsing.
    //We don't check for this in the parsing and any duplicate event that happen at the same time are replaced
    //by the new event.

    //All parsed events
    Map<String, List<EventDetails>> parsedEventsMap;

    //mobile radio map. UID as key, MobileRadioInfo as value.
    Map<String, MobileRadioInfo> mobileRadioInfoMap;

    /**
     * Times are ms from the start of collection. eventName holds the sub-category and is set only
     * when a start and an end were paired.
     */
    class EventDetails {
        Long startTime;
        Long endTime;
        String eventName;//top events for example, have information in sub-cat too.
        public EventDetails(Long start, Long end) {
            startTime = start;
            endTime = end;
        }
    }

    Map<String, String> systemUidMap = new HashMap<String, String>();
    Map<String, String> unknownUidPnameMap = new HashMap<String, String>();
    /**
     * Fixed names for common system uids, checked before the ps.txt based maps.
     */
    Map<String, String> knownUidMap = new HashMap<String, String>(); {
        knownUidMap.put("0", "ROOT");
        knownUidMap.put("1000", "ANDROID_SYSTEM");
        knownUidMap.put("1001", "PHONE");
        knownUidMap.put("1002", "BLUETOOTH");
        knownUidMap.put("1007", "LOG");
        knownUidMap.put("1010", "WIFI");
        knownUidMap.put("1013", "MEDIA");
        knownUidMap.put("1016", "VPN");
        knownUidMap.put("2000", "SHELL");
    }

    public BatteryStatsLoaderThread(Context ctx, BatStatsLoadedListener listener){
        this.listener = listener;
        context = ctx;
    }

    /**
     * This is a directory: batstats.txt, ps.txt and the BatStatsMessage output are all resolved
     * inside it. Set it before the thread starts.
     */
    public void setFileName(String fname){
        this.filePath = fname;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The file is parsed only when no capacity is stored; otherwise the stored value is
        // reported unchanged. The listener is always called, even when the file is missing or
        // parsing fails, with whatever capacity is set by then.
        capacity = sharedPreferences.getInt("battery_capacity", 0);
        if(capacity == 0) {
            try {
                // The wait comes before the file check. An interrupt is only printed, and the
                // check still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (batStatsFileExists(this.filePath)) {

                try {
                    parse();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.batStatsLoaded(capacity);
    }

    /**
     * Converts a "+1h39m29s293ms" style duration to milliseconds: 3,600,000 + 2,340,000 + 29,000 +
     * 293 = 5,969,293. The pattern needs a leading "+", and matches() needs the whole string to
     * fit, so anything else, such as a bare "0", gives 0 rather than an error.
     */
    long parseTime(String duration, Pattern pattern) {
        long timeMillis = 0;
        Matcher matcher = pattern.matcher(duration);
        if(matcher.matches()){
            if(matcher.group("days") != null) {
                timeMillis += 60L * 60 * 24 * Integer.parseInt(matcher.group("days")) * 1000;
            }
            if(matcher.group("hours") != null) {
                timeMillis += 60 * 60 * Integer.parseInt(matcher.group("hours")) * 1000;
            }
            if(matcher.group("mins") != null) {
                timeMillis += 60 * Integer.parseInt(matcher.group("mins")) * 1000;
            }
            if(matcher.group("secs") != null) {
                timeMillis += Integer.parseInt(matcher.group("secs")) * 1000;
            }
            if(matcher.group("msecs") != null){
                timeMillis += Integer.parseInt(matcher.group("msecs"));
            }
        }
        return timeMillis;
    }

    //Expected string capacity: 5751, Computed drain: 648, actual drain: 626
    int findCapacity(String capacityLine) {
        // Returns the first number on the line, 5751 for "Capacity: 5751, Computed drain: 648,
        // actual drain: 626", or -1 when the line has no digits.
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(capacityLine);
        int ret = -1;
        if(matcher.find()) {
            String hours = matcher.group();
            ret = Integer.parseInt(hours);
        }
        return ret;
    }

    /**
     * Returns the second number, 648 in the same example. Once the line holds one number, it must
     * hold a second.
     */
    int findComputedDrain(String computedDrainLine) {
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(computedDrainLine);
        int ret = -1;
        if(matcher.find()) {
            String hours = matcher.group();
            matcher.find();
            ret = Integer.parseInt(matcher.group());
        }
        return ret;
    }

    //Expected format string 2016-11-07-18-45-31
    long parseResetTime(String line){
        // The line must contain "RESET:TIME: ". The date is read in the device's default time
        // zone, and 0 is returned when it does not parse.
        String resetTimeStr = line.split("RESET:TIME: ")[1];
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date resetDate = null;
        try {
            resetDate = format.parse(resetTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(resetDate != null){
            return resetDate.getTime();
        }
        return 0;
    }

    //In addition to category, possibly a sub-category with info
    //Ex: +tmp=37     cat: tmp,
    //Ex: +wake_lock=1071:"NlpWakeLock" cat: wake_lock, subcat: 1071:"NlpWakeLock"
    //Ex: +top=-1:"com.sec.android.provider.badge" cat: top, subcat: -1:"com.sec.android.provider.badge"
    String getEventCategory(String event){
        // Only the leading sign is removed, so "+top=-1:..." gives "top" and the "-" inside the
        // value stays.
        String e = event;
        if(event.startsWith("+") || event.startsWith("-")){
            e = event.substring(1);
        }
        //This splits at "=" for values that have an "=" at the end of the category.
        String cat = e.split("=")[0];
        return cat;
    }

    //Optionally, main categories could also have a sub-category.
    //Ex: +top=-1:"com.sec.android.provider.badge" subcat: -1:"com.sec.android.provider.badge"
    //return the whole subcat, the value is unique for these events.
    String getEventSubcat(String event, String eventCat){
        // Only these categories are keyed by sub-category. Any other category holds one open
        // start, so a second start before its end replaces the first.
        List<String> catWithSubCat = Arrays.asList("wake_lock_in", "sync", "top", "job", "conn");
        if(catWithSubCat.contains(eventCat)) {
            String[] parts = event.split("=");
            if(parts.length >= 2) {
                return parts[1];
            }
            AppLogger.info("Batstats line: "+eventCat+" -  does not contain `=`");
        }
        return null;
    }

    //Events where we know there at end but one doesn't appear in the batstats file.
    //They occur at offset 0...
    boolean isStandAloneEvent(String stat){
        return (!stat.startsWith("+") && !stat.startsWith("-"));
    }

    boolean isTransitionalCat(String cat){
        return Arrays.asList("plugged", "running", "wake_lock", "gps", "sensor",
                    "phone_in_call", "mobile_radio", "phone_scanning",
                    "proc", "fg", "top", "sync", "wifi", "wifi_full_lock",
                    "wifi_scan", "wifi_multicast", "wifi_running", "conn",
                    "bluetooth", "audio", "video", "wake_lock_in", "job", "device_idle", "wifi_radio")
                .contains(cat);
    }

    boolean isProcEvent(String stat){
        return stat.startsWith("+proc");
    }

    boolean isOmitCat(String cat){
        return Arrays.asList("temp", "volt", "brightness", "sensor", "proc")
                .contains(cat);
    }

    boolean isPlusEvent(String rawLine){
        return rawLine.startsWith("+");
    }

    void storeEvent(String cat, String subCat, long startTime){
        if(subCat == null) {
            eventsWithoutSubCat.put(cat, startTime);
        } else {
            Map<String, Long> catWithSubCatEvents = eventsWithSubCat.get(cat);
            if(eventsWithSubCat.get(cat) == null){
                catWithSubCatEvents = new HashMap<String, Long>();
                eventsWithSubCat.put(cat, catWithSubCatEvents);
            }
            catWithSubCatEvents.put(subCat, startTime);
        }
    }

    /**
     * Returns null when no start is open for the key.
     */
    Long retrieveEvent(String cat, String subCat){
        Long startTime = null;
        if(subCat == null) {
            startTime = eventsWithoutSubCat.remove(cat);
        } else {
            Map<String, Long> catWithSubCatEvents = eventsWithSubCat.get(cat);
            if(catWithSubCatEvents != null){
                startTime = catWithSubCatEvents.remove(subCat);
            }
        }
        return startTime;
    }


    boolean isGoogleService(String pname){
        return Arrays.asList(
                "com.google.android.apps.gtalkservice",
                "com.google.android.backuptransport",
                "com.google.android.gms",
                "com.google.android.gms.car.userfeedback",
                "com.google.android.googleapps",
                "com.google.android.gsf",
                "com.google.android.gsf.login",
                "com.google.android.gsf.notouch",
                "com.google.android.providers.gmail",
                "com.google.android.sss.authbridge",
                "com.google.android.syncadapters.contacts",
                "com.google.gch.gateway",
                "com.google.process.gapps",
                "com.google.android.gms:car",
                "com.google.android.gms.persistent").contains(pname);
    }

    boolean isMediaApp(String pname){
        return Arrays.asList(
                "com.android.gallery",
                "com.android.providers.downloads",
                "com.android.providers.downloads.ui",
                "com.android.providers.drm",
                "com.android.providers.media").contains(pname);
    }

    boolean isUi(String pname){
        return Arrays.asList(
                "com.android.keyguard",
                "com.android.systemui").contains(pname);
    }


    private void parsePsFile(){
        try {
            File file = new File(this.filePath, "ps.txt");
            BufferedReader reader =
                    new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null){
                //Check lines that start with u0_, some u0_ app have different owners...
                if(line.startsWith("u0_")) {
                    String[] values = line.trim().split("\\s+");
                    // "u0_a86" becomes "u0a86", the same form the power section uses for app uids.
                    String uid = values[0].replace("_", "");
                    //Last value is the pname.
                    String pname = values[values.length - 1];
                    // The first class found for a uid is kept. For names in no list, only the
                    // first pname seen is kept.
                    if (systemUidMap.get(uid) != null) {
                        //already mapped to a google service/app
                        continue;
                    }
                    if (isGoogleService(pname)) {
                        systemUidMap.put(uid, "GOOGLE SERVICES");
                    } else if (isMediaApp(pname)) {
                        systemUidMap.put(uid, "MEDIA");
                    } else if(isUi(pname)){
                        systemUidMap.put(uid, "SYSTEM UI");
                    }else if(unknownUidPnameMap.get(uid) == null){
                        unknownUidPnameMap.put(uid, pname);
                    }
                }
            }
            reader.close();
        } catch(FileNotFoundException e){
            e.printStackTrace();

        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private void parse() throws IOException {
        File file = new File(this.filePath, "batstats.txt");
        Map<Integer, Long> pidTimeMap = new HashMap<Integer, Long>();
        Map<String, PowerMeasure> uidPowerMap = new LinkedHashMap<String, PowerMeasure>();

        eventsWithSubCat = new HashMap<String, Map<String, Long>>();
        eventsWithoutSubCat = new HashMap<String, Long>();


        parsedEventsMap = new HashMap<String, List<EventDetails>>();
        parsePsFile();

        BufferedReader reader =
                new BufferedReader(new FileReader(file));
        String line;
        //      (0)           (1)
        //RESET:TIME: 2016-11-29-00-27-17
        Pattern pattern = Pattern.compile("\\+((?<days>\\d+)d\\s*)?((?<hours>\\d+)h\\s*)?((?<mins>\\d+)m\\s*)?((?<secs>\\d+)s\\s*)?((?<msecs>\\d+)ms)?$");
        Pattern mobileRadioNumPkts = Pattern.compile("Uid (?<uid>.*):\\s+(?<mmspp>\\d+)\\s+\\((?<numpackets>\\d+)\\s+packets\\s+over\\s+(?<time>.*)\\)\\s+(?<numTimesOn>\\d+)x");
        Pattern mobileRadioDecimal = Pattern.compile("Uid (?<uid>.*):\\s+(?<mmspp>\\d+\\.\\d+)\\s+\\((?<numpackets>\\d+)\\s+packets\\s+over\\s+(?<time>.*)\\)\\s+(?<numTimesOn>\\d+)x");
        Pattern compPow = Pattern.compile("\\((?<compPow>.+?)\\)");

        boolean pidStats = false;
        boolean mobileRadio = false;
        boolean mobileRadioDone = false;
        boolean capacityFound = false;
        boolean powerEstimate = false;
        boolean powerEstimateDone = false;
        boolean histDetails = false;
        int computedDrain = -1;

        //22542885 "RESET:TIME: ";
        //9392989 9.392 (2) 025 ____ ___ (fl=## smearing: 10min pushed: 5min longtaskflush: 5min/3min+noreset=5min deferred: 4min) /proc/stat: 328221 131 104653 1469017 1055 0 1638 0 0 0 range: 1-23319; 1620 packets over 20m 31s 7 x
        try {
        while((line = reader.readLine()) != null) {
            if(line.contains("RESET:TIME")) {
                String resetTime = line.trim();
                parseResetTime(resetTime);
                histDetails = true;
                continue;
            }
            // Lines mentioning /proc/stat are dropped before any section handling, so a history
            // entry that carries /proc/stat adds no events.
            if(line.contains("Details:") || line.contains("/proc/stat")){
                //skip line
                continue;
            }
            //History Detail
            if(histDetails){
                //0     9.659    (1)   085 ____ ___ (fl=## 3/5 +running=215s) /proc/stat: 17063 199 5160 930075 218 255 108 0 0 0 range: 0-23302; 15854 packets over 04m 26s 45 x
                //      (0)      (1)   (2)                  (3)
                //0     +17s6ms  (1)   037                  (2)
                //0     +0ms  (0)    026 3                  (1)
                //8                  (0)

                String[] values = line.trim().split("\\s+");
                // A line that trims to one token ends the history section. Other short lines are
                // skipped without leaving it.
                if (values.length < 4){
                    if(values.length == 1){//end
                        histDetails = false;
                    }
                    //Not an event string
                    continue;
                }
                // Token 0 holds the time from the start of collection. Tokens 1 and 2 are not
                // read, and events start at index 3.
                long TimeFromLogStart = parseTime(values[0], pattern);
                for(String e : Arrays.copyOfRange(values, 3, values.length) ){
                    String catEvent = getEventCategory(e);
                    String subcat = getEventSubcat(e, catEvent);

                    //If line starts with 0 timestamp, we need to check if it's a stand alone event.
                    if(values[0].equals("0") && isStandAloneEvent(e) && isTransitionalCat(catEvent)){
                        e = "+" + e;
                    }
                    //Omit some batstats categories, not needed or not directly related to battery usage.
                    if(isProcEvent(e) || isOmitCat(catEvent)){
                        continue;
                    }

                    if(isPlusEvent(e)){
                        storeEvent(catEvent, subcat, TimeFromLogStart);
                    } else {
                        // The start is removed as it is read, so each end pairs with at most one
                        // start. An end with no stored start is kept with the end time in
                        // startTime, 0 in endTime and no eventName.
                        Long startTime = retrieveEvent(catEvent, subcat);

                        List<EventDetails> eventDetailsList = parsedEventsMap.get(catEvent);
                        if(eventDetailsList == null){
                            eventDetailsList = new ArrayList<EventDetails>();
                            parsedEventsMap.put(catEvent, eventDetailsList);
                        }
                        EventDetails eventDetails;
                        if(startTime == null){
                            eventDetails = new EventDetails(TimeFromLogStart, 0L);
                        } else {
                            eventDetails = new EventDetails(startTime, TimeFromLogStart);
                            eventDetails.eventName = subcat;
                        }
                        eventDetailsList.add(eventDetails);
                    }
                }
            }
            if(line.contains("Per-PID Stats")) {
                pidStats = true;
                continue;
            }
            // The map is created only when this header appears, which is why later lookups check
            // it for null. Only the first such section is read.
            if(!mobileRadioDone && line.contains("Per-app mobile ms")) {
                mobileRadioInfoMap = new HashMap<String, MobileRadioInfo>();
                mobileRadio = true;
                continue;
            }
            if(!powerEstimateDone && line.contains("Estimated power use")){
                //0    Capacity: 5751, Computed drain: 648, actual drain: 626
                String nextLine = reader.readLine();
                this.capacity = findCapacity(nextLine.trim());
                computedDrain = findComputedDrain(nextLine.trim());
                powerEstimate = true;
                continue;
            }
            // Only the first "Estimated battery capacity" line is used, and only until the power
            // section has ended.
            if(!powerEstimateDone && !capacityFound && line.contains("Estimated battery capacity")){
                //44    Estimated battery capacity: 5751 Capacity
                this.capacity = findCapacity(line.trim());
                capacityFound = true;
                continue;
            }
            if(pidStats){
                String[] values = line.trim().split("\\s+");
                if(values.length == 1){
                    pidStats = false;
                } else {
                    String uid = values[1];
                    String totalTime = values[4];
                    //Convert total time to ms and accumulate it per uid.
                    long pidCurrTime = parseTime(totalTime, pattern);
                    Long currTime = null;
                    if(pidCurrTime > 0){
                        currTime = pidTimeMap.get(Integer.parseInt(uid));
                    }
                    if(currTime != null){
                        pidCurrTime = pidCurrTime + currTime;
                        pidTimeMap.put(Integer.parseInt(uid), pidCurrTime);
                    } else {
                        pidTimeMap.put(Integer.parseInt(uid), pidCurrTime);
                    }
                }
            }
            if(mobileRadio && !mobileRadioDone){
                line = line.trim();
                String[] values = line.split("\\s+");
                if(values.length == 1){
                    mobileRadioDone = true;
                    mobileRadio = false;
                } else {
                    Matcher matcherNumPkt = mobileRadioNumPkts.matcher(line);
                    Matcher matcherDecimal = mobileRadioDecimal.matcher(line);
                    // The two patterns differ only in whether ms-per-packet has a decimal part, so
                    // at most one of them matches a line.
                    if(matcherNumPkt.matches()){
                        extractMobileRadioFields(pattern, matcherNumPkt);
                    }
                    if(matcherDecimal.matches()){
                        extractMobileRadioFields(pattern, matcherDecimal);
                    }
                }
            }
            if(powerEstimate && !powerEstimateDone){
                String[] values = line.trim().split("\\s+");
                // A line that trims to one token ends the section; a blank line splits to one
                // empty string and counts.
                if(values.length == 1){
                    powerEstimate = false;
                    powerEstimateDone = true;
                    continue;
                }
                //0    Uid a0: 0.1 ( wifi=0.1 screen=0.1 ) Including smearing: 0.661630
                //1    Uid 0: 0.327 ( sensor=0.191    wifi=0.135 )
                //2    Uid u0a36: 0.124 Including smearing: 0.02265  uid a36
                //3    Wifi: 0.06 (tx=0.022 toGPGPU=0.037    rx=0.00111 power=0.00179) uid FF     ( tx=0.00189	0.0354     0.00101 )
                Matcher matcherCompPow = compPow.matcher(line.trim());
                PowerMeasure measure = new PowerMeasure();

                // First parenthesised group, matched lazily, e.g. "cpu=128 fg=6" after trimming.
                // It stays null when the line has no parentheses.
                if(matcherCompPow.find()) {
                    measure.powConsumedSplit = matcherCompPow.group("compPow").trim();
                }
                try {
                    float val;
                    String uid;
                    //Most items on this batstats file section are shown with one (or more?) colon(s)
                    //Ex: Idle: 0.0232
                    //The 'Including smearing' lines have 2 uids (ex: Uid ff: 2.48 Including smearing: 1.06 uid 2 )
                    //in that case, the one we use is the one at index 1.
                    if (values[0].toLowerCase().contains("uid")) {
                        // For "Uid u0a86: 134 ( cpu=128 fg=6 )" the uid is "u0a86" and the value
                        // is 134. A trailing "Including smearing" figure is not read.
                        val = Float.parseFloat(values[2].trim().split("\\s+")[0]);
                        uid = values[1].split(":")[0];
                    } else {
                        // Other lines are split at ":", so "Screen: 611" gives the key "Screen"
                        // and the value 611.
                        String[] contents = line.trim().split(":");
                        val = Float.parseFloat(contents[1].trim().split("\\s+")[0]);
                        uid = contents[0];
                    }
                    // Share of the battery capacity as a percentage: 134 mAh of 5751 gives about
                    // 2.33.
                    measure.powConsumed = (val / capacity) * 100.0f;
                    // A later line with the same key replaces the earlier one. LinkedHashMap keeps
                    // the file order, which is also the output order.
                    uidPowerMap.put(uid, measure);
                } catch (NumberFormatException e) {
                    //Handle NumberFormatException (field incorrect?)
                    Log.e("LorveDex", "NumberFormatException on reading batStats file. Could not parse power per unit");
                    AppLogger.severe(e.getMessage());
                }
                continue;
            }
        }
        } finally {
            reader.close();
        }

        //Get "top" entries
        List<EventDetails> topEventDetails = parsedEventsMap.get("top");
        Map<String, BatStatsInfo> mapPerPackage = new LinkedHashMap<String, BatStatsInfo>();
        Map<String, String> mapUidPname = new HashMap<String, String>();
        if(topEventDetails != null){
            for(EventDetails eventP : topEventDetails) {
                // Sub-categories keep the text after the first "=", e.g.
                // -1:"com.sec.android.provider.badge". Splitting at ":" gives the uid "-1", and
                // splitting the rest at the quotes puts the pname at index 1.
                if(eventP.eventName == null) {
                    continue;
                }
                String[] eventSplit = eventP.eventName.split(":");
                String[] pname = eventSplit[1].split("\"");
                mapUidPname.put(eventSplit[0], pname[1]);
            }
        }

        // Starts that never saw a matching end are still held in this map and are mapped the same
        // way, so a package still on top when the history ends is named too.
        Map<String, Long> topEvents = eventsWithSubCat.get("top");
        if(topEvents != null){
            for(String uid : topEvents.keySet()){
                String[] uidSplit = uid.split(":");
                String[] pnameSplit = uidSplit[1].split("\"");
                mapUidPname.put(uidSplit[0], pnameSplit[1]);
            }
        }


        //We have per package sum of power consumption. Map uid with pname
        //fill batt consumed splits into BatStatsInfo list.
        for(String uidPower : uidPowerMap.keySet()){
            BatStatsInfo packBatStats = new BatStatsInfo();
            packBatStats.appBatConsumption = uidPowerMap.get(uidPower);
            // Stays null when the file has no "Per-app mobile ms" section.
            if(this.mobileRadioInfoMap != null) {
                packBatStats.radioInfo = this.mobileRadioInfoMap.get(uidPower);
            }
            //Find the package name related to the uid
            String pname = mapUidPname.get(uidPower);
            if(pname != null) {
                mapPerPackage.put(pname, packBatStats);
            } else {
                if(knownUidMap.get(uidPower) != null) {
                    mapPerPackage.put(knownUidMap.get(uidPower), packBatStats);
                } else if(systemUidMap.get(uidPower) != null){
                    mapPerPackage.put(systemUidMap.get(uidPower), packBatStats);
                } else if (unknownUidPnameMap.get(uidPower) != null){
                    mapPerPackage.put(unknownUidPnameMap.get(uidPower), packBatStats);
                } else{
                    mapPerPackage.put(uidPower, packBatStats);
                }
            }
        }

        Iterator<Map.Entry<String, BatStatsInfo>> iter = mapPerPackage.entrySet().iterator();

        BatStatsPBMessage.BatStatsMessage.Builder batMesBuilder =  BatStatsPBMessage.BatStatsMessage.newBuilder();
        batMesBuilder.setBatCapacity(this.capacity);
        // Stays -1 when no "Estimated power use" section was found.
        batMesBuilder.setComputedDrain(computedDrain);
        while (iter.hasNext()) {
            Map.Entry<String, BatStatsInfo> pair = iter.next();
            BatStatsInfo batStatsInfo = pair.getValue();
            String pname = pair.getKey();
            //Power at or below the threshold is ignored.
            if(batStatsInfo.appBatConsumption.powConsumed > Constants.MIN_POWER_THRESH) {
                BatStatsPBMessage.PowerMeasureMsg.Builder powMeasBuilder = BatStatsPBMessage.PowerMeasureMsg.newBuilder();
                powMeasBuilder.setPowConsumed(batStatsInfo.appBatConsumption.powConsumed);
                if(batStatsInfo.appBatConsumption.powConsumedSplit != null) {
                    powMeasBuilder.setPowConsumedSplit(batStatsInfo.appBatConsumption.powConsumedSplit);
                }
                BatStatsPBMessage.PowerMeasureMsg batStatsPowerMeas = powMeasBuilder.build();

                BatStatsPBMessage.MobileRadioInfoMsg mobileRadioMsg = null;
                if (batStatsInfo.radioInfo != null) {
                    MobileRadioInfo mobileRadioInfo = batStatsInfo.radioInfo;
                    BatStatsPBMessage.MobileRadioInfoMsg.Builder mobileRadioBuild = BatStatsPBMessage.MobileRadioInfoMsg.newBuilder();
                    mobileRadioBuild.setNumTimesRadioTurnedOn(mobileRadioInfo.numTimesRadioTurnedOn);
                    mobileRadioBuild.setDuration(mobileRadioInfo.duration);
                    mobileRadioBuild.setMobMsPp(mobileRadioInfo.mobMsPp);
                    mobileRadioBuild.setNumPackets(mobileRadioInfo.numPackets);
                    mobileRadioMsg = mobileRadioBuild.build();
                }

                BatStatsPBMessage.InfoPerPackage.Builder infoPerPackageBuild = BatStatsPBMessage.InfoPerPackage.newBuilder();
                if(mobileRadioMsg != null) {
                    infoPerPackageBuild.setMobileRadioInfo(mobileRadioMsg);
                }
                infoPerPackageBuild.setPackageName(pname);
                infoPerPackageBuild.setPowerMeasure(batStatsPowerMeas);

                BatStatsPBMessage.InfoPerPackage infoPerPackage = infoPerPackageBuild.build();
                batMesBuilder.addInfoPerPackage(infoPerPackage);
            }
        }

        try {
            BatStatsPBMessage.BatStatsMessage batStatsMessage = batMesBuilder.build();
            File outputFile = new File(this.filePath,"BatStatsMessage");
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(outputFile));
            // Writes a length-prefixed message, so it must be read back with parseDelimitedFrom.
            // Any earlier BatStatsMessage file in the directory is replaced.
            batStatsMessage.writeDelimitedTo(dataOutputStream);
            dataOutputStream.close();
        } catch (IOException e) {
            DebugLog.log(1, "BatteryStatsLoaderThread BatStatsPBMessage IOException: " + e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    private void extractMobileRadioFields(Pattern pattern, Matcher matcher1) {
        String uid = matcher1.group("uid");
        float mmspp = Float.parseFloat(matcher1.group("mmspp"));
        int numPkt = Integer.parseInt(matcher1.group("numpackets"));
        // The duration here, like "04m 26s", has no sign, so "+" is added to fit the time pattern.
        // The pattern allows spaces between units, so this example gives 266,000 ms.
        long duration = parseTime('+' + matcher1.group("time"), pattern);
        int numTimesOn = Integer.parseInt(matcher1.group("numTimesOn"));

        MobileRadioInfo mobileRInfo = new MobileRadioInfo();
        mobileRInfo.duration = duration;
        mobileRInfo.numPackets = numPkt;
        mobileRInfo.numTimesRadioTurnedOn = numTimesOn;
        mobileRInfo.mobMsPp = mmspp;
        this.mobileRadioInfoMap.put(uid, mobileRInfo);
    }

    /**
     * Needs a non-empty batstats.txt in the given directory. An empty file counts as missing.
     */
    public final static boolean batStatsFileExists(String path){
        path = path +"/"+"batstats.txt";
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }


    class BatStatsInfo{      //Power consumed by each app (entire category)
        PowerMeasure appBatConsumption;
        MobileRadioInfo radioInfo;
    }

    class PowerMeasure {
        Float powConsumed;
        String powConsumedSplit;
    }

    class MobileRadioInfo {
        int numTimesRadioTurnedOn;
        long duration;
        float mobMsPp;
        long numPackets;
    }
}
