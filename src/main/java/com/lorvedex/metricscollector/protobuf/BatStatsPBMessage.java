/*
 * Declares read-only accessor interfaces for four nested message kinds and builds their shared
 * descriptor data once, when the class loads. A battery-stats message holds a capacity, a computed
 * drain and a repeated list of per-package entries. Each per-package entry holds a name, a power
 * measure and mobile-radio info. The static initializer first calls dq.a with an assigner callback
 * that stores the root dq in descriptor. It then reads four df entries by position from
 * getDescriptor().g() and pairs each with an ev table of field names.
 */
package com.lorvedex.metricscollector.protobuf;

import com.google.c.df;
import com.google.c.dq;
import com.google.c.dr;
import com.google.c.eb;
import com.google.c.ev;
import com.google.c.ga;
import com.google.c.j;

import java.util.List;

public final class BatStatsPBMessage
{
    /**
     * The private constructor blocks instances, so the class is used only through its static
     * members and nested interfaces.
     */
    private BatStatsPBMessage()
    {
    }
    /**
     * Ignores the registry, so calling this has no effect.
     */
    public static void registerAllExtensions(eb registry)
    {
    }
    /**
     * Each scalar field has a has/get pair, and the repeated per-package field is reached as a
     * list, as a count, or by index.
     */
    public static interface BatStatsMessageOrBuilder extends ga
    {

        boolean hasBatCapacity();
        int getBatCapacity();

        boolean hasComputedDrain();
        int getComputedDrain();

        /**
         * Both list getters return raw List, so callers must cast the elements they read.
         */
        List getInfoPerPackageList();
        InfoPerPackage getInfoPerPackage(int index);
        int getInfoPerPackageCount();
        List getInfoPerPackageOrBuilderList();
        InfoPerPackageOrBuilder getInfoPerPackageOrBuilder(int index);
    }

    public static interface InfoPerPackageOrBuilder extends ga 
    {
        boolean hasPackageName();
        String getPackageName();

        j getPackageNameBytes();

        boolean hasPowerMeasure();
        PowerMeasureMsg getPowerMeasure();

        PowerMeasureMsgOrBuilder getPowerMeasureOrBuilder();
        boolean hasMobileRadioInfo();
        MobileRadioInfoMsg getMobileRadioInfo();
        MobileRadioInfoMsgOrBuilder getMobileRadioInfoOrBuilder();
    }

    public static interface MobileRadioInfoMsgOrBuilder extends ga
    {
        boolean hasMobMsPp();
        float getMobMsPp();

        boolean hasNumPackets();
        long getNumPackets();

        boolean hasNumTimesRadioTurnedOn();
        int getNumTimesRadioTurnedOn();

        boolean hasDuration();
        long getDuration();
    }

    public static interface PowerMeasureMsgOrBuilder extends ga
    {
        boolean hasPowConsumed();
        float getPowConsumed();

        boolean hasPowConsumedSplit();
        String getPowConsumedSplit();
    
        j getPowConsumedSplitBytes();
    }

    static final df internal_static_android_gldebug_PowerMeasureMsg_descriptor;
    static ev internal_static_android_gldebug_PowerMeasureMsg_fieldAccessorTable;
    static final df internal_static_android_gldebug_MobileRadioInfoMsg_descriptor;
    static ev internal_static_android_gldebug_MobileRadioInfoMsg_fieldAccessorTable;
    static final df internal_static_android_gldebug_InfoPerPackage_descriptor;
    static ev internal_static_android_gldebug_InfoPerPackage_fieldAccessorTable;
    static final df internal_static_android_gldebug_BatStatsMessage_descriptor;
    static ev internal_static_android_gldebug_BatStatsMessage_fieldAccessorTable;

    public static dq getDescriptor()
    {
        return descriptor;
    }

    /**
     * Not final, because the assigner callback sets it during dq.a rather than the initializer
     * assigning it directly.
     */
    static dq descriptor;

    static
    {
        String descriptorData[] = {
            "", ""
        };
        // The callback keeps the root it is handed and returns null, so no eb is supplied back to
        // dq.a.
        dr assigner = new dr() {

            public eb assignDescriptors(dq root)
            {
                descriptor = root;
                return null;
            }

        }
;
        // Runs before any lookup below, because each lookup reads descriptor through
        // getDescriptor().
        dq.a(descriptorData, new dq[0], assigner);
        // Entries are taken by fixed position: 0 PowerMeasureMsg, 1 MobileRadioInfoMsg, 2
        // InfoPerPackage, 3 BatStatsMessage. If descriptor were still null, this line would throw
        // NullPointerException. An element that is not a df would throw ClassCastException.
        internal_static_android_gldebug_PowerMeasureMsg_descriptor = (df)getDescriptor().g().get(0);
        // The field-name array follows the interface accessors in order. For example,
        // "PowConsumed" matches hasPowConsumed/getPowConsumed, and "PowConsumedSplit" matches the
        // split-string getters.
        internal_static_android_gldebug_PowerMeasureMsg_fieldAccessorTable = new ev(internal_static_android_gldebug_PowerMeasureMsg_descriptor, new String[] {
            "PowConsumed", "PowConsumedSplit"
        });
        internal_static_android_gldebug_MobileRadioInfoMsg_descriptor = (df)getDescriptor().g().get(1);
        internal_static_android_gldebug_MobileRadioInfoMsg_fieldAccessorTable = new ev(internal_static_android_gldebug_MobileRadioInfoMsg_descriptor, new String[] {
            "", "NumPackets", "NumTimesRadioTurnedOn", "Duration"
        });
        internal_static_android_gldebug_InfoPerPackage_descriptor = (df)getDescriptor().g().get(2);
        internal_static_android_gldebug_InfoPerPackage_fieldAccessorTable = new ev(internal_static_android_gldebug_InfoPerPackage_descriptor, new String[] {
            "PackageName", "PowerMeasure", "MobileRadioInfo"
        });
        // Built last, after the three nested kinds that its per-package field refers to through
        // InfoPerPackage.
        internal_static_android_gldebug_BatStatsMessage_descriptor = (df)getDescriptor().g().get(3);
        internal_static_android_gldebug_BatStatsMessage_fieldAccessorTable = new ev(internal_static_android_gldebug_BatStatsMessage_descriptor, new String[] {
            "BatCapacity", "ComputedDrain", "InfoPerPackage"
        });
    }
}
