package io.solbenor.whohere

/**
 * Key for the JSON-encoded BundleState in the instance state.
 */
const val BUNDLE_STATE = "io.solbenor.whohere.BUNDLE_STATE"
/**
 * Intent extra key for the settings data.
 */
const val SETTINGS_MESSAGE = "io.solbenor.whohere.SETTINGS_MESSAGE"
