/*
 * Holds compile-time constants naming this build's version number, commit hash and build
 * timestamp.
 */
package net.belteria.ticketing

object Version {
    const val number = "1.6.6"
    const val commitHash = "ee8d9894071be20f71090d55e25930bebe572819"
    const val shortCommitHash = "ee8d989"
    const val timestamp = "2024-06-19T18:22:33+02:00"
}
