package com.ralvalor.paint.core

// Liquify's hooks into the render loop (PaintViewModelTiles.kt polls them every frame). The
// liquify tool's session, GPU preview and statistics come with the liquify tool; until one runs
// there is nothing to poll.

internal fun PaintViewModel.pollLiquifyGpuPreview() {}

internal fun PaintViewModel.pollLiquifyStats() {}
