/*
 * Shows a modal dialog for one crash log described by a CrashHandler.CrashLogInfo. The dialog has
 * a header naming the log's type, the capture time, a collapsible monospace view of the log text,
 * and buttons to copy, export and share it. The only local UI state is expanded, which switches
 * between a line-limited preview and the full text and also changes how tall the scroll box may
 * grow. The file actions all delegate to CrashHandler and pass the full info.content or info.file,
 * never the trimmed preview. Every way of closing the dialog goes through forceDismiss, so the log
 * is marked as seen before onDismiss runs.
 */
package com.ralvalor.paint.ui.dialog

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.CrashHandler
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 折叠时预览显示的最大行数。
 */
private const val PREVIEW_LINE_LIMIT = 15

/**
 * 崩溃日志弹窗。
 *
 * @param info 待展示的崩溃日志元数据
 * @param onDismiss 关闭弹窗回调
 */
@Composable
fun CrashReportDialog(
    info: CrashHandler.CrashLogInfo,
    onDismiss: () -> Unit
) {
    // Supplies every colour in the dialog: panel, accent, text, subText, panelHi, icon and bg.
    val theme = Theme.current
    // One context captured in composition serves marking the log as seen, the clipboard, the
    // toasts, the export and sharing.
    val context = LocalContext.current
    // Held with remember, so it starts collapsed each time the dialog enters composition and is
    // lost when the dialog leaves it.
    var expanded by remember { mutableStateOf(false) }
    // Keyed on info.content, so CrashHandler.canCopy runs again only when the log text changes.
    // The result shows either the copy button or the long-log hint, never both.
    val canCopy = remember(info.content) { CrashHandler.canCopy(info.content) }
    // Date(long) reads info.timestamp as epoch milliseconds. The pattern gives a 24-hour time in
    // the device's default locale. The formatter is built inside remember and is only rebuilt when
    // the timestamp changes.
    val timeStr = remember(info.timestamp) {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(info.timestamp))
    }
    // Reads the same isNative flag as the badge further down but uses different string resources,
    // so the header line and the badge can word the type differently.
    val typeText = if (info.isNative) {
        stringResource(R.string.crash_report_type_native)
    } else {
        stringResource(R.string.crash_report_type_java)
    }
    // 关闭前把当前日志标记为已读。
    val forceDismiss = {
        CrashHandler.markLatestLogAsSeen(context, info.timestamp)
        onDismiss()
    }
    // Setting usePlatformDefaultWidth to false lets the Box's 0.92 width fraction and its 560dp
    // cap decide the width, instead of the platform's default dialog width. Back presses and taps
    // outside the dialog also call forceDismiss.
    Dialog(
        onDismissRequest = forceDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // 弹窗占屏幕约 92%，最大 560dp；高度上限 680dp，内容多时通过日志区内部 scroll 吸收。
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 560.dp)
                .heightIn(max = 680.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(theme.panel)
                .padding(22.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Header：左侧图标 + 标题/类型 + 右上角关闭按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(theme.accent.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.BugReport,
                            contentDescription = "Crash Icon",
                            tint = theme.accent,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) makes the title column fill the width left after the icon and
                    // spacer, which pushes the close button to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.crash_report_title),
                            color = theme.text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = typeText,
                            color = theme.subText,
                            fontSize = 12.sp
                        )
                    }
                    // 右上角关闭按钮：圆形底 + Close 图标
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(theme.panelHi.copy(alpha = 0.5f))
                            .clickable { forceDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "Close",
                            tint = theme.icon,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                Text(
                    text = stringResource(R.string.crash_report_desc),
                    color = theme.subText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                // This hint appears exactly when the copy button is hidden, so the user always
                // sees one of them.
                if (!canCopy) {
                    Text(
                        text = stringResource(R.string.crash_report_long_hint),
                        color = theme.accent,
                        fontSize = 12.sp
                    )
                }
                // 时间 + 类型徽标
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(theme.panelHi.copy(alpha = 0.4f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(R.string.crash_report_time_prefix, timeStr),
                        color = theme.subText,
                        fontSize = 12.sp
                    )
                    // Reads isNative again to pick the short badge text shown opposite the time.
                    val tagLabel = if (info.isNative) {
                        stringResource(R.string.crash_report_tag_native)
                    } else {
                        stringResource(R.string.crash_report_tag_java)
                    }
                    Text(
                        text = tagLabel,
                        color = theme.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // 详情预览区：按权重占用剩余高度，日志内容在内部滚动。
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(theme.bg)
                        .border(1.dp, theme.panelHi, RoundedCornerShape(12.dp))
                        .padding(10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (expanded) stringResource(R.string.crash_report_full_title)
                            else stringResource(R.string.crash_report_preview_title),
                            color = theme.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Tapping flips expanded. On recomposition the title, this label, the
                        // displayed text and the scroll box's height cap all switch together.
                        Text(
                            text = if (expanded) stringResource(R.string.crash_report_collapse)
                            else stringResource(R.string.crash_report_expand),
                            color = theme.accent,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { expanded = !expanded }
                                .padding(4.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // 纵向滚动用于装下高度，横向滚动用于处理超长单行不折行。
                    val scrollV = rememberScrollState()
                    // The vertical and horizontal scroll states are remembered at a fixed
                    // position, so they are kept when expanded toggles.
                    val scrollH = rememberScrollState()
                    // When collapsed, lineSequence splits the text on \n, \r\n or \r. If there are
                    // more than PREVIEW_LINE_LIMIT lines, the first 15 are joined with "\n" and
                    // "\n..." is appended. For example, a 40-line log shows 15 lines followed by a
                    // line of "...". A log of exactly 15 lines fails the > test and is shown
                    // unchanged. Empty content counts as one empty line and also passes through as
                    // is.
                    val content = if (expanded) info.content
                    else info.content.lineSequence().let { lines ->
                        if (lines.count() > PREVIEW_LINE_LIMIT) lines.take(PREVIEW_LINE_LIMIT).joinToString("\n") + "\n..."
                        else info.content
                    }
                    // The box stays between 90dp and 120dp tall when collapsed and can grow to
                    // 300dp when expanded. Fifteen lines at a 15sp line height come to 225sp, so
                    // the collapsed preview can still scroll vertically. The horizontal scroll
                    // gives the Text unbounded width, so long stack-trace lines stay on one line
                    // instead of wrapping.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(
                                min = 90.dp,
                                max = if (expanded) 300.dp else 120.dp
                            )
                            .verticalScroll(scrollV)
                            .horizontalScroll(scrollH)
                    ) {
                        Text(
                            text = content,
                            color = theme.subText,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 15.sp
                        )
                    }
                }
                // 操作按钮一行：复制（可复制时显示）、导出、分享。
                val exportSuccessMessage = stringResource(R.string.diagnostics_save_success_toast)
                // The surrounding Column has no scroll of its own. This row and the dismiss button
                // stay visible because the log area above uses weight(1f, fill = false), so only
                // the log area shrinks when space is short.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 复制按钮：仅在 canCopy 为真时显示。
                    if (canCopy) {
                        // Every action button takes weight(1f). When copy is hidden, export and
                        // share split the row between them instead of taking a third each.
                        ReTextButton(
                            text = stringResource(R.string.crash_report_copy),
                            onClick = {
                                if (CrashHandler.copyToClipboard(context, info.content)) {
                                    // A toast appears only when copyToClipboard returns true. A
                                    // false result gives no feedback.
                                    Toast.makeText(context, R.string.crash_report_copied_toast, Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Writes info.content to Downloads under the crash file's own name. A null uri
                    // is taken as failure. The success text was read earlier, during composition,
                    // because stringResource cannot be called inside onClick.
                    ReTextButton(
                        text = stringResource(R.string.crash_report_export),
                        onClick = {
                            val uri = CrashHandler.exportCrashLogToDownloads(context, info.file.name, info.content)
                            if (uri != null) {
                                // The uri is put into the success string with String.format, using
                                // the default locale, and the toast stays up for the long duration
                                // so the saved location can be read.
                                Toast.makeText(
                                    context,
                                    String.format(exportSuccessMessage, uri),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    R.string.diagnostics_save_failed_toast,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Passes the log file itself rather than its text, so what gets shared does
                    // not depend on the expanded state.
                    ReTextButton(
                        text = stringResource(R.string.crash_report_share),
                        onClick = { CrashHandler.shareCrashLog(context, info.file) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // The primary full-width button uses the same forceDismiss as the close icon and
                // the outside tap, so the log is marked as seen on every way out of the dialog.
                ReTextButton(
                    text = stringResource(R.string.crash_report_dismiss),
                    onClick = forceDismiss,
                    primary = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
