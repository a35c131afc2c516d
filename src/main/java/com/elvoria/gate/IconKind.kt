package com.elvoria.gate

/**
 * Internal, so only the app's own code can use these kinds.
 */
internal enum class IconKind { OPEN, STOP, CLOSE, WICKET, BULB, CLOCK, WARNING, CHECK, SETTINGS, DEVICE, QR, BACK, SAVE, INFO, EYE }
