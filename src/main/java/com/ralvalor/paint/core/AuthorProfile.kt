package com.ralvalor.paint.core

/** The author details set in the settings, written into exports. */
data class AuthorProfile(
    val name: String = "",
    val nickname: String = "",
    val copyright: String = "",
)
