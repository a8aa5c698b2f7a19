/*
 * Carries one Int position. As a data class, events with equal positions compare equal.
 */
package com.solvera.anymoji.animoji

data class DownloadEvent (val position: Int)
