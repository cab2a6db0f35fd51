/*
 * Four step states; StepView draws children only for ACTIVE and PASSED.
 */
package com.drarator.smartdrivingapp.utils;

public enum EnumSplashscreen {
    UNKNOWN, INACTIVE, ACTIVE, PASSED
}
