package com.valroren.blusensor.platform.database;

/**
 * Receives import progress between 1 and 99, only when the value changes.
 */
public interface IBluSensorDatabaseProgressDelegate
{
    /**
     * Delegate used to show progress in the UI during long running task such as database import.
     * @param percentage
     */
    void handleDatabaseProgress(int percentage);
}
