package com.ralvalor.paint.core

import com.ralvalor.paint.model.Project

/**
 * Cached project metadata together with the mtime and size it was read at.
 */
internal class ProjectMetaCacheEntry(val mtime: Long, val size: Long, val project: Project)
