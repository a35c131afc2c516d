package com.elvoria.gate

import java.util.UUID

/**
 * Fixed values for a Bluetooth LE fallback link: a protocol version, one service UUID, and
 * characteristic UUIDs for auth, command and state.
 */
object BleFallbackSpec {
    const val protocolVersion = 1
    val serviceUuid: UUID = UUID.fromString("7a4e0001-6a74-6500-0000-000000000001")
    val authUuid: UUID = UUID.fromString("7a4e0002-6a74-6500-0000-000000000001")
    val commandUuid: UUID = UUID.fromString("7a4e0003-6a74-6500-0000-000000000001")
    val stateUuid: UUID = UUID.fromString("7a4e0004-6a74-6500-0000-000000000001")
}
