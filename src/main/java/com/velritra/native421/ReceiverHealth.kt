/*
 * Receiver connection states; ReceiverHealthPolicy returns only HEALTHY or OFFLINE.
 */
package com.velritra.native421

internal enum class ReceiverHealth { OFFLINE, WAITING, HEALTHY, STALE }
