/*
 * Three selectable decay modes; declaration order fixes each constant's ordinal, LINEAR first.
 */
package com.ralvalor.paint.core

enum class OnionDecayMode { LINEAR, SMOOTH, CONSTANT }
