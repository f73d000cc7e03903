/*
 * Exposes PhoneSyncPolicy.positionToCompensation as an (Int) -> Int function over a position.
 */
package com.velritra.native421

internal class PhoneSyncCompensationMapper(private val policy: PhoneSyncPolicy) : (Int) -> Int {
    override fun invoke(position: Int): Int {
        return policy.positionToCompensation(position)
    }
}
