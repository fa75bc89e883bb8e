/*
 * Names four distinct error conditions as enum constants.
 */
package com.example.karma

enum class ErrorState {
    TRIAL_EXPIRED,
    INVALID_LIST,
    NO_LIST_UPLOADED,
    NETWORK_ERROR
}
