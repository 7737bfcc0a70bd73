package net.belteria.common.util

/**
 * The platform context the shared code runs with: on Android it is the application's Context.
 */
typealias Context = android.content.Context
