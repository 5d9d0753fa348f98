package com.ralvalor.paint.core

/** 备份流水状态。 */
enum class SyncBackupStatus { IDLE, RUNNING, DONE, FAILED, WAITING_WIFI }
