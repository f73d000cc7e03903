/*
 * Keeps a volume label in step with a SeekBar on every progress change, whether the change comes
 * from the user or from code. Touch start and stop do nothing.
 */
package com.velritra.native421

import android.widget.SeekBar
import android.widget.TextView

class EditAlarmVolumeListener internal constructor(
    private val volumeLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {

    /**
     * For example, bar position 0 shows "Volume 2" and position 8 shows "Volume 10".
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Displayed volume is offset by 2 from the bar position
        volumeLabel.text = "Volume " + (progress + 2)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
