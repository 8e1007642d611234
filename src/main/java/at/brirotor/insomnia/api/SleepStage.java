/*
 * Lists sleep phases in declaration order, from awake through light and deep sleep to rested.
 */
package at.brirotor.insomnia.api;

public enum SleepStage { AWAKE, FALLING_ASLEEP, LIGHT_SLEEP, DEEP_SLEEP, RESTED }
