/*
 * Keeps one shared listener on the device's rotation-vector and pressure sensors and offers a
 * compass heading in whole degrees, an altitude and a recent pressure value. Callers set the
 * heading and altitude flags and then call start(), which registers only the sensors that are
 * enabled. stop() unregisters them and drops the sensor manager, so a later call fetches it again
 * from the service context. onSensorChanged writes the fields that the getters read. When altitude
 * tracking is off, maybeProbePressure listens to the pressure sensor for two seconds, at most once
 * a minute, so that getPressure can still return a fresh value.
 */
package com.brinevia.location.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brinevia.location.AppContext;
import com.brinevia.location.service.LocationService;

public class SensorTracker implements SensorEventListener {
        
    private static SensorTracker instance;
    private SensorManager sensorManager;
    
    private float heading;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative sentinel, so getAltitude
     * returns this tiny value until the first pressure event arrives.
     */
    private double altitude = Double.MIN_VALUE;
    
    private boolean headingEnabled = false;
    private boolean altitudeEnabled = false;
    /**
     * This is set once in the constructor, and any exception there leaves it false. A false value
     * turns off both pressure probing and getPressure.
     */
    private boolean hasPressureSensor = false;
    private float pressure = 0f;
    private long pressureTime = 0;
    private boolean listening = false;
    /**
     * Because this starts at 0, the first maybeProbePressure call always passes the 60-second
     * check.
     */
    private long lastProbeTime = 0;
    
    private float[] pressureValues;
    private float[] rotationValues;
    
    private SensorTracker() {
        try {
            if (this.sensorManager == null) {
                // Sensor manager is a system service
                this.sensorManager = (SensorManager) AppContext.getServiceContext().getSystemService(Context.SENSOR_SERVICE);
            }
            
            // Check for pressure sensor availability
            Sensor pressure = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressure != null) {
                hasPressureSensor = true;
            }
        } catch (Exception e) {
            hasPressureSensor = false;
        }
    }
    
    /**
     * Synchronized so that two threads making the first call still create a single instance;
     * probePressureSensor registers and unregisters through that static field.
     */
    public static synchronized SensorTracker getInstance() {
        if (instance == null) {
            instance = new SensorTracker();
        }
        
        return instance;
    }
    
    private void probePressureSensor() {
        if (sensorManager == null) {
            this.sensorManager = (SensorManager) AppContext.getServiceContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            Sensor mSensor;
            mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (mSensor != null) {
                // Registers the static instance. Because the constructor is private, this is the
                // same object as this.
                this.sensorManager.registerListener(SensorTracker.instance, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            
            // After 2000 ms, only the pressure sensor is removed from this listener. The null
            // check covers a stop() that ran during the delay.
            LocationService.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(SensorTracker.instance,
                                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE));
                    }
                }
            }, 2000);
        }
    }
    
    public void setHeadingEnabled(boolean enable) {
        this.headingEnabled = enable;
    }
    
    public synchronized void start() {
        // Sensors are registered only once per start. Flag changes made while listening take
        // effect only after stop() and then start().
        if (!listening &&
            (headingEnabled || altitudeEnabled)) {
            if (sensorManager == null) {
                this.sensorManager = (SensorManager) AppContext.getServiceContext().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager != null) {
                Sensor mSensor;
                
                mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (mSensor != null && headingEnabled) {
                    sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
                
                mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (mSensor != null && altitudeEnabled) {
                    sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            
            // This is set even when no manager or sensor was found, so start() does not retry
            // until stop() is called.
            listening = true;
        }
    }
    
    public void setAltitudeEnabled(boolean enable) {
        this.altitudeEnabled = enable;
    }
    
    public synchronized void stop() {
        if (listening) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                // Clearing the manager makes start() and probePressureSensor look it up again.
                sensorManager = null;
            }
        
            listening = false;
            // With pressure at 0, getPressure returns 0 until a new reading arrives, even though
            // pressureTime is kept.
            pressure = 0f;
        }
    }
    
    public void maybeProbePressure() {
        if (!altitudeEnabled && 
                hasPressureSensor &&
                (System.currentTimeMillis() - lastProbeTime) > 60000) {
            lastProbeTime = System.currentTimeMillis();
            probePressureSensor();
        }
    }
    
    /**
     * Only a reading less than 5 seconds old is returned. For example, a reading at 10000 ms
     * queried at 16000 ms gives 6000, which is not below 5000, so the result is 0.
     */
    public float getPressure() {
        if (hasPressureSensor && pressureTime > 0 &&
                Math.abs(System.currentTimeMillis() - pressureTime) < 5000 &&
                pressure > 0f) {
            return pressure;
        }
        return 0f;
    }
    
    public boolean isHeadingEnabled() {
        return headingEnabled;
    }
    
    public boolean isAltitudeEnabled() {
        return altitudeEnabled;
    }
    
    public float getHeading() {
        return heading;
    }
    
    public double getAltitude() {
        return altitude;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignored
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PRESSURE:
                try {
                    pressureValues = event.values.clone();
                    pressure = pressureValues[0];
                    pressureTime = System.currentTimeMillis();
                    // The altitude is computed against standard sea-level pressure, not local
                    // sea-level pressure, so weather shifts the absolute value.
                    altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressureValues[0]);
                } catch (Exception e) {
                    // ignored
                }
            break;
            
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationValues = event.values.clone();
                if (rotationValues != null) {
                    float[] R = new float[9];
                    
                    try {
                        SensorManager.getRotationMatrixFromVector(R, rotationValues);
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(R, orientation);
                    
                        // Azimuth arrives in radians between -π and π.
                        heading = (float) Math.toDegrees(orientation[0]); // azimuth
                        // Negative angles are shifted into a positive range and then truncated.
                        // For example, -90.4° becomes 269.6, which floors to 269.
                        heading = (float) Math.floor(heading >= 0 ? heading : 360 + heading);
                    } catch (Exception e) {
                        // If the matrix or orientation step fails, the heading is reset to 0
                        // rather than keeping the last value.
                        heading = 0;
                    }
                }
            break;
        }
    }
}
