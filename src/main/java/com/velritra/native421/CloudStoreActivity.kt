/*
 * Defines a retry limit of three, visible only within this file.
 */
package com.velritra.native421

private const val DOWNLOAD_RETRIES = 3
