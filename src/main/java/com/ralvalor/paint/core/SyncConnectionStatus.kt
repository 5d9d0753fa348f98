package com.ralvalor.paint.core

/** 连接测试结果。 */
enum class SyncConnectionStatus { IDLE, TESTING, OK, FAILED }
