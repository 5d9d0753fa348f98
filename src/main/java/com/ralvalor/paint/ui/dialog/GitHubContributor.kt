package com.ralvalor.paint.ui.dialog

/**
 * A contributor that a [ContributorBubble] holds. No file reads any of its fields, so it has none
 * yet.
 */
class GitHubContributor
