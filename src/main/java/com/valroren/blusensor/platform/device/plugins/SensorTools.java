/*
 * Static humidity formulas with temperature in °C: dew point, saturation vapour pressure in hPa,
 * and conversion between relative humidity in percent and absolute humidity in g/m³.
 */
package com.valroren.blusensor.platform.device.plugins;

public class SensorTools {
    public static float calcDewpoint(float H, float T) {
        double A = 0.66077;
        double B = 7.5;
        double C = 237.3;
        // For H = 50 and T = 20, K ≈ 0.943 and Td ≈ 9.3 °C. An H of 0 makes log10 return negative
        // infinity, and the result is NaN.
        double K = (B * T / (C + T)) + A + (Math.log10(H) -2);
        double Td = (K - A)*C/(B+A-K);
        return (float)Td;
    }

    public static double calcAir_SDD(double T) {
        double SDD = Math.exp(17.62f * T / (243.12f + T)) * 611.2 * 0.01f;
        return SDD;
    }

    public static double calcAir_AbsHumidity(double p, double T) {
        double sdd = calcAir_SDD(T);
        double P = calcAir_P(sdd, p);
        // 461.51 is the gas constant of water vapour. At T = 20 and p = 50, SDD ≈ 23.3 hPa, P ≈
        // 11.7 hPa and Ha ≈ 8.6 g/m³.
        double Ha = P * Math.pow(10, 5) / (461.51f * (T + 273.15f));
        return Ha;
    }

    public static double calcAir_RelHumidity(double HaOld, double T) {
        double sdd = calcAir_SDD(T);
        double Hr = HaOld * 461.51f * (T + 273.15f) / Math.pow(10, 5) * 100 / sdd;
        if (Hr>100.0f)
            Hr = 100.0f;
        return Hr;
    }

    public static double calcAir_RelHumidityWithAirChangeRate(double HaOld, double HaCur, double T) {
        // Ha is the plain mean of the old and current absolute humidity.
        double Ha = HaOld * 50 / 2 + HaCur * 50 / 2;
        Ha = Ha / 50;
        double Hr = calcAir_RelHumidity(Ha, T);
        return Hr;
    }

    public static double calcAir_P(double SDD, double p) {
        double P = SDD * p / 100;
        return P;
    }

}
