/*
 * Provides ready-made label and leading-icon lambdas for the category and template menus, held as
 * object-level values so callers reuse the same instances. Each label shows a string resource at
 * 13.sp and each icon draws a drawable at 16.dp. Ordinary rows take text and tint from morandi,
 * while delete rows use a fixed red.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

/** Shared composable lambdas used by the template menus (labels and leading icons). */
object TemplateMenuItems {
    /**
     * Shares its string resource and styling with templateRenameLabel, so changing one without the
     * other makes the category and template menus read differently.
     */
    internal val categoryRenameLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_rename), color = morandi.text,
                fontSize = 13.sp)
    }

    /**
     * The content description is null, so screen readers rely on the paired label text to announce
     * the action.
     */
    internal val categoryRenameIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_rename), null, Modifier.size(16.dp),
                morandi.subText)
    }

    /**
     * Label and icon both use the literal red 0xFFE57373 rather than a morandi color, so delete
     * rows keep that color whatever the theme holds.
     */
    internal val categoryDeleteLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.common_delete), color = Color(0xFFE57373),
                fontSize = 13.sp)
    }

    internal val categoryDeleteIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_trash), null, Modifier.size(16.dp), Color(0xFFE57373))
    }

    /**
     * Only this pair uses morandi.accent, and this label alone adds FontWeight.Medium, which sets
     * the create entry apart from the plain rows.
     */
    internal val addCategoryLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_create), color = morandi.accent,
                fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }

    internal val addCategoryIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(16.dp), morandi.accent)
    }

    internal val templateRenameLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_rename), color = morandi.text,
                fontSize = 13.sp)
    }

    internal val templateRenameIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_rename), null, Modifier.size(16.dp),
                morandi.subText)
    }

    internal val templateMoveLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_move), color = morandi.text,
                fontSize = 13.sp)
    }

    internal val templateMoveIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_folder), null, Modifier.size(16.dp),
                morandi.subText)
    }

    internal val templateExportLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_export), color = morandi.text,
                fontSize = 13.sp)
    }

    internal val templateExportIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_share), null, Modifier.size(16.dp),
                morandi.subText)
    }

    /**
     * Takes its text from template_action_delete, whereas categoryDeleteLabel uses common_delete,
     * so the two delete rows can show different wording.
     */
    internal val templateDeleteLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.template_action_delete), color = Color(0xFFE57373),
                fontSize = 13.sp)
    }

    internal val templateDeleteIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_trash), null, Modifier.size(16.dp), Color(0xFFE57373))
    }
}
