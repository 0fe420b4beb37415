/*
 * Shows a nearable's sensor readings and an image moved by its acceleration. The constructor
 * starts a frame loop that builds a 3D camera transform from the acceleration and rotation fields
 * and applies it to the image. bind stores the acceleration read from the key, which the next
 * frame picks up, and prints the readings.
 */
package com.cyvoza.monitor.viewholder;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.blescan.api.beacon.NearableBeacon;
import com.cyvoza.monitor.MonitoredBeacon;

final class NearableViewHolder extends DistanceViewHolder {
    private final TextView dataText;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private boolean decreasing;
    private boolean increasing;
    private boolean spinningForward;
    private boolean spinningBackward;
    private Matrix matrix = new Matrix();
    private int accelX, accelY, accelZ;

    public NearableViewHolder(View view) {
        super(view);
        dataText = view.findViewById(R.id.txtURL);

        matrix.setValues(new float[] { 1,0,0, 0,1,0, 0,0,1 });
        // Posted to the image view: while it is detached from a window the frame loop waits in the
        // view's queue, and it goes on when the view is attached again.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh Camera each frame means the translation and rotations start from scratch
                // rather than accumulating; the raw acceleration values, not the ones divided by
                // 100, form the translation.
                Camera c = new Camera();
                c.translate(accelX, accelY, accelZ);
                c.setLocation(0, 0, -8);
                c.rotateX(rotationX);
                c.rotateY(rotationY);
                c.rotateZ(rotationZ);

                c.getMatrix(matrix);
                // The camera matrix then acts around image point (150, 150), and the result is
                // shifted so that point lands at (224, 224).
                matrix.preTranslate(-300/2, -300/2);
                matrix.postTranslate(448/2,448/2);

                imageView.setImageMatrix(matrix);

                // Each frame the decreasing or increasing flag moves Z and Y by one degree and the
                // spinning flags move X, so the angles keep changing for as long as a flag stays
                // set.
                if (decreasing)
                    rotationZ -= 1;
                else if (increasing)
                    rotationZ += 1;

                if (decreasing)
                    rotationY -= 1;
                else if (increasing)
                    rotationY += 1;

                if (spinningBackward)
                    rotationX -= 1;
                else if (spinningForward)
                    rotationX += 1;

                // 1000/30 is integer division, so frames are 33 ms apart.
                imageView.postDelayed(this, 1000/30);
            }
        }, 1000/30);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        if (monitoredBeacon.hasFlag(32)) {
            NearableBeacon item = (NearableBeacon) monitoredBeacon.key;

            // These are stored for the frame loop; the text below divides them by 100, so 98 shows
            // as 0.98.
            accelX = item.getAccelX();
            accelY = item.getAccelY();
            accelZ = item.getAccelZ();

            dataText.setText(String.format("ID: %s\nAcceleration (g/m\u00b2):\nX:%.2f Y:%.2f Z:%.2f\nMotion duration: %s (last: %s)\nisMoving: %s\nTemperature: %.1f \u00b0C\nBattery level: %d\nTX power: %d dB",
                item.getNearableId(),
                accelX / 100f,
                accelY / 100f,
                accelZ / 100f,
                item.getCurrentMotionDuration(),
                item.getPreviousMotionDuration(),
                item.isMoving(),
                item.getTemperature(),
                item.getBatteryLevel(),
                item.getTxPower()));
        }

        // beacon type
        if (monitoredBeacon.hasFlag(8))
            titleText.setText(String.format("Nearable @%s", monitoredBeacon.key.getAddress()));
    }
}
