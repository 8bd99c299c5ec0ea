/*
 * Receives whole-percent progress while BluSensorLog.buildMeasurements converts log records.
 */
package com.valroren.blusensor.platform.device;

public interface IBluSensorLogProgressDelegate
{
	public void handleProcessingProgress(int progress);
}
