/*
 * Four service states, from NONE through adaptor and car connection.
 */
package com.drarator.smartdrivingapp.utils;

public enum EnumServiceStatus {
    NONE,
    STARTED,
    CONNECTED_TO_ADAPTOR,
    CONNECTED_TO_CAR
}
