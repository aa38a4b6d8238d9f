/*
 * Two kinds of group, main and user, carrying no data.
 */
package com.lorvedex.metricscollector.dataclasses;

public enum GroupType
{
    MAIN_GROUP,USER_GROUP
}
