/*
 * Builds the two dialogs of an airing calculator: an input dialog with humidity and temperature
 * sliders for outdoor and indoor air, and a result dialog showing the predicted indoor relative
 * humidity with a status text and icon. The input dialog's calculate button reads the sliders and
 * converts Fahrenheit readings to Celsius when metric units are off. It then derives the absolute
 * humidity of both airs and the relative humidity the outdoor air would reach at indoor
 * temperature. It dismisses itself, rates those three values with getCalculatorStatus, and opens
 * the result dialog, which switches on the returned status constant.
 */
package com.valroren.blusensor.platform.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.device.plugins.SensorTools;
import com.valroren.blusensor.platform.tools.MetricUnitTools;
import com.valroren.blusensor.platform.ui.custom.NegativeSeekBar;

public class DialogFactory
{
	/**
	 * Status codes returned by getCalculatorStatus and matched by the switch in
	 * createCalculatorDialogResult, so the two must stay in step.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_NOK = 2;
	
	/**
	 * Defaults are expected in percent and degrees Celsius and are converted for display when
	 * metric units are off; the dialog is only created, so the caller must show it.
	 */
	public static AlertDialog createCalculatorDialog(final Activity activity, float humWeatherDef, float tempWeatherDef, float humIndoorDef, float tempIndoorDef)

	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogOverlay);
		LayoutInflater inflater = activity.getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.dialog_calculator, null);
		dialogBuilder.setView(dialogView);
		
		final TextView textViewOutdoorHum = (TextView) dialogView.findViewById(R.id.textViewHumWeather);
		final TextView textViewOutdoorTemp = (TextView) dialogView.findViewById(R.id.textViewTempWeather);
		final SeekBar seekbarOutdoorHum = (SeekBar) dialogView.findViewById(R.id.seekBarHumWeather);
		final NegativeSeekBar seekbarOutdoorTemp = (NegativeSeekBar) dialogView.findViewById(R.id.seekBarTempWeather);
		final TextView textViewIndoorHum = (TextView) dialogView.findViewById(R.id.textViewHumIndoor);
		final TextView textViewIndoorTemp = (TextView) dialogView.findViewById(R.id.textViewTempIndoor);
		final SeekBar seekbarIndoorHum = (SeekBar) dialogView.findViewById(R.id.seekBarHumIndoor);
		final NegativeSeekBar seekbarIndoorTemp = (NegativeSeekBar) dialogView.findViewById(R.id.seekBarTempIndoor);
		
		// Labels show the float default while the bars get the value truncated to int, so a
		// default of 55.7 shows "55.7 %" but places the bar at 55.
		textViewOutdoorHum.setText(humWeatherDef + " %");
		textViewIndoorHum.setText(humIndoorDef + " %");
		seekbarOutdoorHum.setProgress((int)humWeatherDef);
		seekbarIndoorHum.setProgress((int)humIndoorDef);
		
		//Set different max and min temperatures depending on selected measuring system
		if(BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits())
		{
			// The two ranges cover the same span: -20 °C and 50 °C convert to -4 °F and 122 °F via
			// F = C × 9/5 + 32.
			seekbarIndoorTemp.setMax(50);
			seekbarOutdoorTemp.setMax(50);
			seekbarIndoorTemp.setMin(-20);
			seekbarOutdoorTemp.setMin(-20);
			textViewOutdoorTemp.setText(tempWeatherDef + " °C");
			textViewIndoorTemp.setText(tempIndoorDef + " °C");
			seekbarOutdoorTemp.setProgress((int)tempWeatherDef);
			seekbarIndoorTemp.setProgress((int)tempIndoorDef);
		}
		else
		{
			seekbarIndoorTemp.setMax(122);
			seekbarOutdoorTemp.setMax(122);
			seekbarIndoorTemp.setMin(-4);
			seekbarOutdoorTemp.setMin(-4);
			// A default of 20 °C becomes 68.0 °F here, and the bar is set to the truncated
			// Fahrenheit value.
			double tempWeatherFahrenheit = MetricUnitTools.convertCelsiusToFahrenheit(tempWeatherDef);
			double tempIndoorFahrenheit = MetricUnitTools.convertCelsiusToFahrenheit(tempIndoorDef);
			textViewOutdoorTemp.setText(tempWeatherFahrenheit + " °F");
			textViewIndoorTemp.setText(tempIndoorFahrenheit + " °F");
			seekbarOutdoorTemp.setProgress((int)tempWeatherFahrenheit);
			seekbarIndoorTemp.setProgress((int)tempIndoorFahrenheit);
		}
		
		
		OnSeekBarChangeListener seekbarListener = new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The unit is read from settings on every change rather than captured once, so
				// labels follow the current unit setting.
				String unit = "°";
				if(!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits()) unit+="F";
				else unit+="C";
				
				
				// One listener serves all four bars, and the identity comparison selects which
				// label to update.
				if(seekBar == seekbarIndoorHum) textViewIndoorHum.setText(progress + " %");
				else if(seekBar == seekbarOutdoorHum) textViewOutdoorHum.setText(progress + " %");
				else if(seekBar == seekbarOutdoorTemp)	textViewOutdoorTemp.setText(progress + " " + unit);
				else if(seekBar == seekbarIndoorTemp) textViewIndoorTemp.setText(progress + " " + unit);
			}
		};
		
		seekbarIndoorTemp.setOnSeekBarChangeListener(seekbarListener);
		seekbarOutdoorTemp.setOnSeekBarChangeListener(seekbarListener);

		seekbarIndoorHum.setOnSeekBarChangeListener(seekbarListener);
		seekbarOutdoorHum.setOnSeekBarChangeListener(seekbarListener);
		
		dialogBuilder.setPositiveButton(R.string.NLS_CALCULATE, new DialogInterface.OnClickListener()
                                        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Humidity uses plain progress, while temperatures use getProgressWithNegatives so
				// values below zero reach the formulas.
				double humidityWeather = seekbarOutdoorHum.getProgress();
				double temperatureWeather = seekbarOutdoorTemp.getProgressWithNegatives();
				double humidityIndoor = seekbarIndoorHum.getProgress();
				double temperatureIndoor = seekbarIndoorTemp.getProgressWithNegatives();
				// The formulas work in Celsius, so Fahrenheit bar values are converted first.
				if(!BluSensorPlatformApp.getInstance().getSettingsManager().isEnabledMetricUnits())
				{
					// For example, a bar value of 68 °F becomes 20 °C before the humidity
					// calculations.
					temperatureWeather = MetricUnitTools.convertFahrenheitToCelsius(temperatureWeather);
					temperatureIndoor = MetricUnitTools.convertFahrenheitToCelsius(temperatureIndoor);
				}
				
				double absHumWeather = SensorTools.calcAir_AbsHumidity(humidityWeather, temperatureWeather);
				double absHumIndoor = SensorTools.calcAir_AbsHumidity(humidityIndoor, temperatureIndoor); 
				// Outdoor absolute humidity is evaluated at the indoor temperature, giving the
				// relative humidity indoor air would have after airing.
				double newRelHumidity = SensorTools.calcAir_RelHumidity(absHumWeather, temperatureIndoor);  
				// The input dialog is closed before the result dialog is built and shown, so only
				// one dialog stays on screen.
				dialog.dismiss();
				
				//Decide status
				createCalculatorDialogResult(activity, getCalculatorStatus(absHumWeather, absHumIndoor, newRelHumidity), newRelHumidity).show();
			}
		});

		dialogBuilder.setNegativeButton(R.string.NLS_CANCEL, new DialogInterface.OnClickListener()
                                        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		return dialogBuilder.create();
	}
	
	/**
	 * Airing advice: OK when the outdoor air holds less water than the indoor air, else WARNING
	 * while the outdoor air at indoor temperature stays below 60 %, else NOK.
	 */
	public static int getCalculatorStatus(double absHumWeather, double absHumIndoor, double newRelHumidity)
	{
		// The comparison is strict: with absolute humidities 10 and 10 the check falls through, so
		// a newRelHumidity of 55 gives WARNING and exactly 60 gives NOK.
		if(absHumWeather < absHumIndoor)
		{
			return STATUS_OK;
		}
		else if(newRelHumidity < 60d)
		{
			return STATUS_WARNING;
		}
		else
		{
			return STATUS_NOK;
		}
	}

	/**
	 * Builds the result dialog from a status code and the predicted relative humidity; like the
	 * input dialog it is returned unshown.
	 */
	public static AlertDialog createCalculatorDialogResult(final Activity activity, int status, double relHumidity)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogOverlay);
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// Rounds to a whole percent, so 57.6 shows as "58 %"; the doubled percent sign yields a
		// literal percent in the output.
		String humString = String.format("%.0f %%", (float)relHumidity);
		
		View dialogView = inflater.inflate(R.layout.dialog_calculator_result, null);
		
		TextView textViewCalculationStatus = (TextView) dialogView.findViewById(R.id.textViewCalculationStatus);
		ImageView imageViewCalculationStatus = (ImageView) dialogView.findViewById(R.id.imageViewCalculationStatus);
		TextView textViewCalculationHumNew = (TextView) dialogView.findViewById(R.id.textViewCalculationHumNew);
		textViewCalculationHumNew.setText(humString);
		
		// STATUS_WARNING displays the info text and icon, and STATUS_NOK displays the warning text
		// and error icon; any other value leaves the layout's own text and image unchanged.
		switch(status)
		{
			case STATUS_OK:
				textViewCalculationStatus.setText(R.string.NLS_CALCULATOR_RESULT_OK);
				imageViewCalculationStatus.setImageResource(R.drawable.ic_check_circle_24dp);
				break;
			case STATUS_WARNING:
				textViewCalculationStatus.setText(R.string.NLS_CALCULATOR_RESULT_INFO);
				imageViewCalculationStatus.setImageResource(R.drawable.ic_info_24dp);
				break;
			case STATUS_NOK:
				textViewCalculationStatus.setText(R.string.NLS_CALCULATOR_RESULT_WARNING);
				imageViewCalculationStatus.setImageResource(R.drawable.ic_error_24dp);
				break;
		}
		
		dialogBuilder.setView(dialogView);
		
		// The button label is a literal string rather than a string resource, unlike the input
		// dialog's buttons.
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		return dialogBuilder.create();
	}
}
