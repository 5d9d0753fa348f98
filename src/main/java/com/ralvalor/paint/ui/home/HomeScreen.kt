package com.ralvalor.paint.ui.home

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.deleteProject
import com.ralvalor.paint.core.moveProjects
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.core.renameProject
import com.ralvalor.paint.model.Project
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.theme.AppColors
import com.ralvalor.paint.ui.theme.Theme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 首页：画室（工程与画堆网格）/ 设置，底部为 HomeBottomBar。
@Composable
fun HomeScreen(vm: PaintViewModel) {
    val colors = Theme.current
    LaunchedEffect(Unit) { refreshProjects(vm) }
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        if (vm.homeSelectedTab == 0) StudioGallery(vm, colors)
        else SettingsPageContent(vm) { vm.setHomeSelectedTab(0) }
        HomeBottomBar(colors, vm, vm.homeSelectedTab, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun StudioGallery(vm: PaintViewModel, colors: AppColors) {
    val context = LocalContext.current
    val projects = vm.projects
    val folder = vm.currentFolder
    val isSelectMode = remember { mutableStateOf(false) }
    val selectedProjects = remember { mutableStateListOf<Project>() }
    val longPressedProject = remember { mutableStateOf<Project?>(null) }
    val targetMoveProjects = remember { mutableStateOf<List<Project>>(emptyList()) }
    val showMoveDialog = remember { mutableStateOf(false) }
    val targetRenameProject = remember { mutableStateOf<Project?>(null) }
    val newProjectName = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    val projectToDelete = remember { mutableStateOf<Project?>(null) }
    val exitSelectMode = { isSelectMode.value = false; selectedProjects.clear() }
    val leaveFolder = { vm.setCurrentFolder(null); refreshProjects(vm) }

    BackHandler(enabled = isSelectMode.value) { exitSelectMode() }
    BackHandler(enabled = !isSelectMode.value && folder != null) { leaveFolder() }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (folder != null) {
                IconButton(onClick = leaveFolder) {
                    Icon(painterResource(R.drawable.ic_arrow_left), stringResource(R.string.back), tint = colors.icon)
                }
            }
            Text(
                folder?.name ?: stringResource(R.string.gallery_title), color = colors.text, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            if (isSelectMode.value) {
                Text("${selectedProjects.size}", color = colors.subText, fontSize = 14.sp)
                IconButton(
                    enabled = selectedProjects.any { !it.isFolder },
                    onClick = { targetMoveProjects.value = selectedProjects.filter { !it.isFolder }; showMoveDialog.value = true },
                ) { Icon(painterResource(R.drawable.ic_folder_symlink), stringResource(R.string.gallery_action_move_to_stack), tint = colors.icon) }
                IconButton(onClick = exitSelectMode) { Icon(painterResource(R.drawable.ic_x), stringResource(R.string.anim_batch_exit), tint = colors.icon) }
            } else {
                IconButton(onClick = { isSelectMode.value = true }) { Icon(painterResource(R.drawable.ic_select), stringResource(R.string.anim_multi_select), tint = colors.icon) }
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 110.dp),
        ) {
            items(
                count = projects.size,
                key = HomeGridItemKey({ _, p -> p.filePath }, projects),
                contentType = HomeGridItemContentType(projects),
            ) { index ->
                val project = projects[index]
                val menu = remember(project) {
                    HomeDropdownMenuContent(
                        project, vm, colors, context, longPressedProject, targetMoveProjects, showMoveDialog,
                        targetRenameProject, newProjectName, showRenameDialog, projectToDelete,
                    )
                }
                Box {
                    ProjectCard(vm, colors, project, index, project in selectedProjects, selectedProjects, isSelectMode, longPressedProject)
                    ReDropdownMenu(
                        expanded = longPressedProject.value == project,
                        onDismissRequest = ClearLongPressAction(longPressedProject),
                    ) { with(menu) { invoke() } }
                }
            }
        }
    }

    if (showRenameDialog.value) {
        val close = { showRenameDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.home_draft_rename)) },
            text = { OutlinedTextField(newProjectName.value, { newProjectName.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    targetRenameProject.value?.let { vm.renameProject(it, newProjectName.value) }
                }) { Text(stringResource(R.string.common_confirm), color = colors.accent) }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel), color = colors.text) } },
            containerColor = colors.bg, titleContentColor = colors.text, textContentColor = colors.subText,
        )
    }

    projectToDelete.value?.let { p ->
        val close = { projectToDelete.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(if (p.isFolder) R.string.gallery_action_delete_stack else R.string.gallery_action_delete_artwork)) },
            text = { Text(p.name) },
            confirmButton = {
                TextButton(onClick = { close(); vm.deleteProject(p) }) { Text(stringResource(R.string.common_delete), color = colors.error) }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel), color = colors.text) } },
            containerColor = colors.bg, titleContentColor = colors.text, textContentColor = colors.subText,
        )
    }

    if (showMoveDialog.value) {
        val close = { showMoveDialog.value = false }
        val root = projectDir(vm)
        // The projects folder itself is a target only from inside a folder.
        val targets = listOfNotNull(root.takeIf { folder != null }) +
            root.listFiles { f -> f.isDirectory && f.absolutePath != folder?.filePath }.orEmpty().sortedBy { it.name.lowercase() }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.gallery_action_move_to_stack)) },
            text = {
                Column {
                    targets.forEach { dir ->
                        MoveTargetRow(if (dir == root) stringResource(R.string.gallery_title) else dir.name, colors) {
                            close()
                            vm.moveProjects(targetMoveProjects.value, dir)
                            exitSelectMode()
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel), color = colors.text) } },
            containerColor = colors.bg, titleContentColor = colors.text, textContentColor = colors.subText,
        )
    }
}

@Composable
private fun MoveTargetRow(name: String, colors: AppColors, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_folder), null, Modifier.size(20.dp), tint = colors.icon)
        Spacer(Modifier.width(12.dp))
        Text(name, color = colors.text, fontSize = 15.sp)
    }
}

@Composable
private fun ProjectCard(
    vm: PaintViewModel,
    colors: AppColors,
    project: Project,
    index: Int,
    isSelected: Boolean,
    selectedProjects: SnapshotStateList<Project>,
    isSelectMode: MutableState<Boolean>,
    longPressedProject: MutableState<Project?>,
) {
    val haptic = LocalHapticFeedback.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val enterProgress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { cardEnterAnimation(index, enterProgress) }
    val pressScale = animateFloatAsState(if (pressed) 0.95f else 1f, label = "cardPress")
    val selectScale = animateFloatAsState(if (isSelected) 1.05f else 1f, label = "cardSelect")
    val progress = enterProgress.value
    val shape = RoundedCornerShape(14.dp)

    Column(
        Modifier
            .padding(8.dp)
            .graphicsLayer(CardGraphicsLayer(progress, 0.9f + 0.1f * progress, 24f * (1f - progress), 0f, pressScale, selectScale))
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = ProjectTapAction(haptic, isSelected, selectedProjects, project, vm, isSelectMode),
                onLongClick = LongPressProjectAction(project, isSelectMode, longPressedProject),
            )
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            if (project.isFolder) {
                // 画堆：身后两张卡片呈扇形错开，按下时散得更开。
                val fanMiddleX = animateDpAsState(if (pressed) 8.dp else 5.dp, label = "fanMiddleX")
                val fanMiddleY = animateDpAsState(if (pressed) (-8).dp else (-5).dp, label = "fanMiddleY")
                val fanBottomX = animateDpAsState(if (pressed) 16.dp else 10.dp, label = "fanBottomX")
                val fanBottomY = animateDpAsState(if (pressed) (-16).dp else (-10).dp, label = "fanBottomY")
                Box(Modifier.fillMaxSize().offset(FanBottomOffset(fanBottomX, fanBottomY)).clip(shape).background(colors.panelHi.copy(alpha = 0.6f)))
                Box(Modifier.fillMaxSize().offset(FanMiddleOffset(fanMiddleX, fanMiddleY)).clip(shape).background(colors.panelHi))
            }
            Box(Modifier.fillMaxSize().clip(shape).background(colors.panel), contentAlignment = Alignment.Center) {
                val thumb by produceState<Bitmap?>(null, project.thumbnailPath, project.lastModified) {
                    value = withContext(Dispatchers.IO) { loadThumbnail(project.thumbnailPath, project.lastModified) }
                }
                thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                if (project.isFolder && thumb == null) {
                    Icon(painterResource(R.drawable.ic_folder), null, Modifier.size(40.dp), tint = colors.subText)
                }
                if (isSelectMode.value) {
                    Icon(
                        painterResource(if (isSelected) R.drawable.ic_circle_check else R.drawable.ic_circle), null,
                        Modifier.align(Alignment.TopEnd).padding(8.dp).size(22.dp),
                        tint = if (isSelected) colors.accent else Color.White,
                    )
                }
            }
        }
        Text(
            project.name, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp),
        )
        if (!project.isFolder) Text("${project.width} × ${project.height}", color = colors.subText, fontSize = 12.sp)
    }
}

/** One entry of the long-press menu; a destructive entry takes the error colour. */
@Composable
internal fun HomeDropdownMenuItem(
    text: String,
    iconRes: Int,
    onClick: () -> Unit,
    iconColor: Color = Theme.current.icon,
    textColor: Color = Theme.current.text,
    isDestructive: Boolean = false,
) {
    val tint = if (isDestructive) Theme.current.error else iconColor
    DropdownMenuItem(
        text = { Text(text, color = if (isDestructive) Theme.current.error else textColor, fontSize = 14.sp) },
        leadingIcon = { Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint = tint) },
        onClick = onClick,
    )
}
