/*
 * Turns device tilt into requested screen orientations for the bound activity. When an
 * accelerometer exists, every fifth reading is sorted by axis thresholds into one of three
 * classes. Each change of class is mapped to an orientation value and passed through
 * onTargetOrientation to setDisplayMode, which calls setRequestedOrientation. Without an
 * accelerometer, an OrientationEventListener is created instead and records the last angle-derived
 * mode. startListening and stopListening attach and detach whichever source exists, guarded by the
 * listening flag, while allowChange gates both listening and every orientation request.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 屏幕方向控制
 */
public class OrientationController extends OrientationHelper {

    private final String tag = this.getClass().getName();

    private Sensor sensor;

    private SensorManager sensorManager;

    private boolean listening = false;

    private OrientationEventListener orientationListener;

    private int displayMode = modeLow;
    private int orientation = modeLow;
    private int lastOrientation = modeLow;

    /**
     * ignoreNextChange and firstSensorEvent send onTargetOrientation into its counting branch.
     * firstSensorEvent is cleared on the second call there (changeCount 0 becomes 1, then 1 clears
     * the flag and becomes 2), and the next call takes the other branch and resets changeCount to
     * 0.
     */
    private boolean ignoreNextChange = false;
    private int changeCount = 0;
    private boolean firstSensorEvent = false;
    private boolean suppressNextChange = false;  //whether should not change the orientation

    float[] sensorBuffer = new float[3];
    float[] sensorValues = new float[3];
    /**
     * -1 means no class yet. Because lastSensorOrientation starts at -1, the first classified
     * reading always counts as a change.
     */
    private int sensorOrientation = -1;
    private int sampleCount = 0;
    private int lastSensorOrientation = -1;

    private boolean allowChange = true;  //allow change orientation

    public OrientationController(Activity activity) {
        super(activity);
        firstSensorEvent = true;
    }

    @Override
    protected void bindActivity(Activity activity) {
        super.bindActivity(activity);
        Activity tempActivity = activityRef.get();
        if (tempActivity == null) {
            return;
        }

        // The accelerometer is preferred. When one is found, the method returns before the
        // fallback, so orientationListener stays null and startListening registers only the
        // sensor.
        sensorManager = (SensorManager) activityRef.get().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                return;
            }
        }
        // no accelerometer available, fall back to the orientation listener
        setupOrientationListener(tempActivity);

    }

    /**
     * Besides toggling listening, false makes setDisplayMode and setDisplayModeWithFlags return
     * early, so requests made meanwhile are dropped rather than deferred.
     */
    public void setAllowChange(boolean allowChange) {
        this.allowChange = allowChange;
        if (allowChange) {
            startListening();
        } else {
            stopListening();
        }
    }

    public void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        // SENSOR_DELAY_UI sets the delivery rate, and handleSensorEvent then keeps only one event
        // in five.
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }

        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    private void handleSensorEvent(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        int skipCount = 4;
        // Events 1 to 4 only count up. The fifth resets the counter and is processed, so the 5th,
        // 10th and 15th readings are used.
        if (sampleCount < skipCount) {  //only handle every fifth event
            sampleCount++;
            return;
        }
        sampleCount = 0;

        sensorValues = event.values;
        float up = 5f;
        float normal = 9f;
        float front = 3f;
        float second = 7f;
        float down = 4f;


        // Thresholds are compared with the accelerometer's m/s² values. Held upright, roughly (0,
        // 9.8, 0) meets the first test and gives class 0. About (9.8, 0, 0) gives class 1, and
        // (-9.8, 0, 0) gives class 2. Lying flat, about (0, 0, 9.8), fits none and is dropped.
        if ((sensorValues[0] >= -down && sensorValues[0] < down)
                && sensorValues[1] > up
                && sensorValues[2] <= normal) {
            //up
            sensorOrientation = 0;
        } else if (sensorValues[0] > down
                && sensorValues[1] >= -front
                && sensorValues[1] <= front
                && sensorValues[2] <= second) {
            //right
            sensorOrientation = 1;
        } else if (sensorValues[0] < -down
                && sensorValues[1] >= -front
                && sensorValues[1] <= front
                && sensorValues[2] <= second) {
            //left
            sensorOrientation = 2;
        } else {
            // An unclassified reading leaves lastSensorOrientation unchanged, so laying the device
            // flat and tilting it back to the same side triggers nothing.
            sensorOrientation = -1;
            return;
        }

        // A repeated class clears suppressNextChange, so a suppression armed through
        // setDisplayModeWithFlags only applies if the very next classified reading already differs
        // from the last one.
        if (sensorOrientation == lastSensorOrientation) {
            suppressNextChange = false;
            return;
        } else {
            lastSensorOrientation = sensorOrientation;
        }
        onTargetOrientation(mapSensorToOrientation(sensorOrientation));
    }

    private void setupOrientationListener(final Activity activity) {
        orientationListener = new OrientationEventListener(activity) {

            @Override
            public void onOrientationChanged(int orientationDegree) {
                // Angles rejected by isInRange100To260 are ignored, and so are zero and negative
                // values, which include OrientationEventListener.ORIENTATION_UNKNOWN (-1).
                if (isInRange100To260(orientationDegree)) {
                    return;
                }
                if (orientationDegree <= 0) {
                    return;
                }
                orientation = mapModeForAngle(orientationDegree);
                if (lastOrientation != orientation
                        && orientation != modeNone) {
                    lastOrientation = orientation;
                    shouldForceOrientation();
                }
            }

        };
        // The listener is created disabled. startListening enables it.
        orientationListener.disable();
    }

    private boolean shouldForceOrientation() {
        return false;
    }

    private void resetCounters() {
    }

    public void applyOrientation(int orientation) {
        setDisplayMode(orientation, true);
    }

    // maps a sensor direction to a requested screen orientation
    private int mapSensorToOrientation(int sensorOrientation) {
        // Classes 0, 1 and 2 map to 1, 0 and 8, which reach Activity.setRequestedOrientation
        // unchanged. Any other input maps to 0, the same as class 1.
        int result = 0;
        switch (sensorOrientation) {
            case 0:
                result = 1;
                break;
            case 1:
                result = 0;
                break;
            case 2:
                result = 8;
                break;
            default:
                result = 0;
        }
        return result;
    }


    /**
     * The target is stored even when suppressNextChange makes this call skip applying it.
     */
    public void onTargetOrientation(int orientation) {
        this.orientation = orientation;
        if (ignoreNextChange
                || firstSensorEvent) {
            ignoreNextChange = false;
            if (changeCount > 0) {
                firstSensorEvent = false;
            }
            changeCount++;
        } else {
            resetCounters();
            changeCount = 0;
        }
        if (suppressNextChange) {
            suppressNextChange = false;
        } else {
            applyOrientation(orientation);
        }
    }

    /**
     * Does nothing if the activity has been collected or changes are disallowed. Otherwise it
     * records the mode and requests it.
     */
    public void setDisplayMode(final int displayMode, final boolean force) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (!allowChange) {
            return;
        }
        this.displayMode = displayMode;
        activity.setRequestedOrientation(displayMode);
        Log.i(tag, "method->setDisplayMode,mode: " + displayMode);
    }

    public void setDisplayModeWithFlags(final int displayMode, final boolean force, final boolean ignoreNextChange, final boolean suppressNextChange) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (!allowChange) {
            return;
        }
        // These flags are set only when the request goes through. A refused call leaves any
        // earlier flags as they were.
        this.suppressNextChange = suppressNextChange;
        this.ignoreNextChange = ignoreNextChange;
        this.displayMode = displayMode;
        activity.setRequestedOrientation(displayMode);
        Log.i(tag, "method->setDisplayMode,mode: " + displayMode);
    }

    /**
     * Not playing gives modeLow without querying the display. While playing, only ROTATION_270
     * gives modeHigh, and every other rotation, including ROTATION_0, gives modeMid.
     */
    public static int getRotationOrientation(Context context, boolean isPlaying) {
        if (isPlaying) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            if (rotation != Surface.ROTATION_270) {
                return modeMid;
            } else {
                return modeHigh;
            }
        } else {
            return modeLow;
        }
    }
}
