package com.renvora.sdk.scale.model

/** 串口校验方式。 */
enum class SerialParity { NONE, ODD, EVEN }
