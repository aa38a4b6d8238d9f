/*
 * Five user tiers as plain constants, from free up to premium main.
 */
package com.lorvedex.metricscollector.dataclasses;

public enum UserType
{
    FREE_USER,BASIC_USER,PREMIUM_USER,PREMIUM_ADMIN,PREMIUM_MAIN
}
