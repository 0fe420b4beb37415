/*
 * Binds a telemetry row. After the base binding, flag 32 fills the temperature, the voltage in
 * millivolts, the PDU count and a readable uptime, and flag 8 sets the title.
 */
package com.cyvoza.monitor.viewholder;

import android.view.View;
import android.widget.TextView;

import com.cyvoza.R;
import com.cyvoza.blescan.api.frame.HasTelemetry;
import com.cyvoza.monitor.MonitoredBeacon;

public final class TelemetryViewHolder extends BeaconViewHolder {
    private final TextView temperatureText;
    private final TextView voltageText;
    private final TextView pduCountText;
    private final TextView uptimeText;

    public TelemetryViewHolder(View view) {
        super(view);
        temperatureText = view.findViewById(R.id.txtTemperature);
        voltageText = view.findViewById(R.id.txtVoltage);
        pduCountText = view.findViewById(R.id.txtPduCount);
        uptimeText = view.findViewById(R.id.txtUptime);
    }

    @Override
    public void bind(MonitoredBeacon monitoredBeacon) {
        super.bind(monitoredBeacon);

        if (monitoredBeacon.hasFlag(32)) {
            // The key is cast to HasTelemetry, so only keys implementing it may reach this holder.
            HasTelemetry item = (HasTelemetry) monitoredBeacon.key;
            temperatureText.setText(String.format("%.1f \u00b0C", item.getTemperature()));
            voltageText.setText(String.format("%d mV", item.getVoltage()));
            pduCountText.setText(String.valueOf(item.getPduCount()));

            // UpTime is in 0.1 second units
            float seconds = item.getUptime() / 10f;
            String text;

            // Uptime is split into the largest units that fit. 754 tenths is 75.4 s, giving "1m
            // 15.4s". 900000 tenths is 90000 s, or 1500 minutes, which is at least 1440, giving
            // "1d 1h 0m 0.0s".
            if (seconds < 60)
                text = String.format("%.1fs", seconds);
            else {
                // The cast applies to seconds before the division, so minutes is whole; fractional
                // seconds survive only through seconds % 60.
                int minutes = (int) seconds / 60;
                if (minutes < 60)
                    text = String.format("%dm %.1fs", minutes, seconds % 60);
                else if (minutes < 24*60)
                    text = String.format("%dh %dm %.1fs", minutes / 60, minutes % 60, seconds % 60);
                else
                    text = String.format("%dd %dh %dm %.1fs", minutes / (60*24), minutes / 60 % 24,
                            minutes % 60, seconds % 60);
            }

            uptimeText.setText(text);
        }

        // beacon type
        if (monitoredBeacon.hasFlag(8))
            titleText.setText(String.format("Telemetry @%s", monitoredBeacon.key.getAddress()));
    }
}
