/*
 * Declares the read accessors for a single power sample and builds its descriptor data once, when
 * the class loads. The sample holds a voltage, a current and a timestamp, and each field has its
 * own has/get pair. The static initializer uses the same assigner callback as the battery-stats
 * holder to set descriptor, then takes entry 0 from getDescriptor().g().
 */
package com.lorvedex.metricscollector.protobuf;

import com.google.c.df;
import com.google.c.dq;
import com.google.c.dr;
import com.google.c.eb;
import com.google.c.ev;
import com.google.c.ga;

public final class InstantaneousPowerPBMessage
{
    private InstantaneousPowerPBMessage()
    {
    }
    public static void registerAllExtensions(eb registry)
    {
    }
    public static interface InstantaneousPowerMessageOrBuilder extends ga
    {

        boolean hasVoltageVal();
        float getVoltageVal();

        boolean hasCurrentVal();
        float getCurrentVal();

        boolean hasTimeStamp();
        long getTimeStamp();
    }

    static final df internal_static_android_gldebug_InstantaneousPowerMessage_descriptor;
    static ev internal_static_android_gldebug_InstantaneousPowerMessage_fieldAccessorTable;

    public static dq getDescriptor()
    {
        return descriptor;
    }

    static dq descriptor;

    static
    {
        String descriptorData[] = {
            ""
        };
        dr assigner = new dr() {

            public eb assignDescriptors(dq root)
            {
                descriptor = root;
                return null;
            }

        }
;
        // Must run first, because getDescriptor() on the next line returns descriptor, and only
        // the assigner sets it.
        dq.a(descriptorData, new dq[0], assigner);
        internal_static_android_gldebug_InstantaneousPowerMessage_descriptor = (df)getDescriptor().g().get(0);
        // The names follow the interface order: VoltageVal, then CurrentVal, then TimeStamp.
        internal_static_android_gldebug_InstantaneousPowerMessage_fieldAccessorTable = new ev(internal_static_android_gldebug_InstantaneousPowerMessage_descriptor, new String[] {
            "VoltageVal", "CurrentVal", "TimeStamp"
        });
    }
}
