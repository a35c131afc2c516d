package com.elvoria.gate

/**
 * File-private, so only code in this file can use these kinds.
 */
private enum class IconKind { OPEN, STOP, CLOSE, WICKET, BULB, CLOCK, WARNING, CHECK, SETTINGS, DEVICE, QR, BACK, SAVE, INFO, EYE }
