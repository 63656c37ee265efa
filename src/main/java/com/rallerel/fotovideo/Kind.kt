/*
 * The three file kinds; only VIDEO switches details to container metadata.
 */
package com.rallerel.fotovideo

enum class Kind { PHOTO, RAW, VIDEO }
