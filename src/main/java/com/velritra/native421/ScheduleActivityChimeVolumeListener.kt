/*
 * Shows the chime volume as the bar position plus 2. During a drag the label changes only for user
 * input. On release it shows the final position, or currentVolume when no bar is passed.
 */
package com.velritra.native421

import android.widget.SeekBar
import android.widget.TextView

class ChimeVolumeListener internal constructor(
    private val volumeLabel: TextView,
    private val currentVolume: Int,
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress set from code leaves the label unchanged.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            volumeLabel.text = "Chime Volume  " + (progress + 2)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // For example, releasing at position 5 shows "Chime Volume  7", while a null bar shows
        // currentVolume with no offset.
        volumeLabel.text = "Chime Volume  " + (if (seekBar != null) seekBar.progress + 2 else currentVolume)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }
}
