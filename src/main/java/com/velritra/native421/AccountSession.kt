/*
 * Immutable holder for a signed-in user's name, email and id.
 */
package com.velritra.native421

data class AccountSession(
    val username: String,
    val email: String,
    val userId: String,
)
