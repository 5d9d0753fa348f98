/*
 * Builds the row and card pieces that every settings page is made from, all drawn in the current
 * theme's colors. Navigation, switch, dropdown, segment and slider rows all pass through the
 * private SettingRow, which paints the card and handles the tap, and each kind fills its trailing
 * slot with its own control. A group's look comes from settingGroupShape: callers pass each row
 * its index and the group size, and SettingGroup stacks the rows with a 2 dp gap. Rows that show a
 * setting take its current value as a parameter and report changes through a callback, so the
 * caller must pass the new value back for the row to change.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.components.ReDropdownMenuItem
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.ReSwitch
import com.ralvalor.paint.ui.theme.Theme

// The rows of the settings pages: rows of one group stack as one card, the first and last with
// round outer corners.

/** The shape of item [index] in a group of [groupSize] rows. */
fun settingGroupShape(index: Int, groupSize: Int): RoundedCornerShape {
    // Outer corners round the card's top and bottom edges, and the small inner corners let stacked
    // rows still read as one card. Examples: index 0 of 1 gets 16 dp on all four corners, index 0
    // of 2 gets 16 dp on top and 4 dp below, and index 1 of 3 matches neither end test, so it gets
    // 4 dp everywhere.
    val outer = 16.dp
    val inner = 4.dp
    return RoundedCornerShape(
        topStart = if (index == 0) outer else inner, topEnd = if (index == 0) outer else inner,
        bottomStart = if (index == groupSize - 1) outer else inner, bottomEnd = if (index == groupSize - 1) outer else inner,
    )
}

@Composable
fun SettingCategoryTitle(text: String) {
    // The large top padding separates this heading from the group above it.
    Text(text, color = Theme.current.subText, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 6.dp, top = 16.dp, bottom = 8.dp))
}

@Composable
fun SettingGroup(content: @Composable ColumnScope.() -> Unit) {
    // Rows are drawn 2 dp apart, so whatever lies behind the group shows through as thin seams
    // between the cards.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
}

@Composable
fun SettingSubPageHeader(title: String, subtitle: String, showBackButton: Boolean, compact: Boolean = false, onBack: () -> Unit) {
    val t = Theme.current
    // compact shrinks both the bottom padding (8 to 4 dp) and the title size (24 to 20 sp).
    Row(Modifier.fillMaxWidth().padding(bottom = if (compact) 4.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 4 dp spacer belongs to the back button and is skipped with it, so without the button
        // the title starts at the row's edge.
        if (showBackButton) {
            IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_left), null, tint = t.icon) }
            Spacer(Modifier.width(4.dp))
        }
        Column {
            Text(title, color = t.text, fontSize = if (compact) 20.sp else 24.sp, fontWeight = FontWeight.Bold)
            // An empty subtitle drops the second line entirely rather than leaving a blank one.
            if (subtitle.isNotEmpty()) Text(subtitle, color = t.subText, fontSize = 12.sp)
        }
    }
}

@Composable
fun SettingIcon(icon: ImageVector, tint: Color) {
    // Clip comes before background, so the panelHi fill is a 36 dp circle with the 20 dp icon
    // centered in it.
    Box(Modifier.size(36.dp).clip(CircleShape).background(Theme.current.panelHi), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
    }
}

@Composable
private fun SettingIconRes(icon: Int) {
    // This is the same circle as SettingIcon, but it takes a drawable resource id and always uses
    // the theme's icon tint.
    Box(Modifier.size(36.dp).clip(CircleShape).background(Theme.current.panelHi), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = Theme.current.icon)
    }
}

@Composable
fun SettingCardBox(shape: Shape, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The order is clip, then background, then padding, so the fill follows the shape and the 16
    // dp inset keeps content off the rounded corners.
    Box(modifier.fillMaxWidth().clip(shape).background(Theme.current.panel).padding(16.dp)) { content() }
}

/** One row: icon, title and text, then [trailing]; clickable when [onClick] is given. */
@Composable
private fun SettingRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    shape: Shape,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    val t = Theme.current
    // Clip comes before clickable so the press ripple stays inside the row's shape. Padding comes
    // after clickable so the whole row, padding included, takes taps. A null onClick adds no click
    // handling at all, so such rows give no press feedback.
    Row(
        Modifier.fillMaxWidth().clip(shape).background(t.panel)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text all the width left after the icon and the trailing content.
        // This pushes the trailing control to the right edge, and long titles wrap instead of
        // squeezing it.
        Column(Modifier.weight(1f)) {
            Text(title, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Null and empty subtitles are treated alike: neither produces a second line.
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = t.subText, fontSize = 12.sp, lineHeight = 16.sp)
        }
        trailing()
    }
}

@Composable
fun SettingNavGroupItem(
    icon: Int,
    title: String,
    subtitle: String? = null,
    summary: String? = subtitle,
    groupShape: Shape = settingGroupShape(0, 1),
    shape: Shape = groupShape,
    value: String? = null,
    onClick: () -> Unit,
) {
    // Only summary and shape reach the row. Summary falls back to subtitle, and shape falls back
    // to groupShape and then to a lone card, settingGroupShape(0, 1).
    SettingNavRow({ SettingIconRes(icon) }, title, summary, shape, value, onClick)
}

@Composable
fun SettingNavGroupItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    summary: String? = subtitle,
    groupShape: Shape = settingGroupShape(0, 1),
    shape: Shape = groupShape,
    value: String? = null,
    onClick: () -> Unit,
) {
    // This behaves like the resource overload, but the vector icon goes through SettingIcon with
    // the theme's icon tint.
    SettingNavRow({ SettingIcon(icon, Theme.current.icon) }, title, summary, shape, value, onClick)
}

@Composable
private fun SettingNavRow(icon: @Composable () -> Unit, title: String, summary: String?, shape: Shape, value: String?, onClick: () -> Unit) {
    val t = Theme.current
    SettingRow(icon, title, summary, shape, onClick) {
        // A given value sits before the chevron in subText color. The auto-mirrored arrow flips to
        // point left in right-to-left layouts.
        if (value != null) Text(value, color = t.subText, fontSize = 13.sp, modifier = Modifier.padding(end = 6.dp))
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), tint = t.subText)
    }
}

/** A row of the two-pane list; [selected] marks the page shown beside it. */
@Composable
fun SettingMasterNavRow(icon: Int, title: String, selected: Boolean, onClick: () -> Unit) {
    val t = Theme.current
    // Selected rows get the panelHi fill and the accent color on icon and text; other rows stay
    // transparent. Fixed 12 dp corners are used instead of group shapes, since each row stands
    // alone.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (selected) t.panelHi else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = if (selected) t.accent else t.icon)
        Spacer(Modifier.width(12.dp))
        Text(title, color = if (selected) t.accent else t.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun SettingSwitchGroupItem(
    icon: Int,
    title: String,
    description: String = "",
    subtitle: String = description,
    checked: Boolean,
    groupShape: Shape = settingGroupShape(0, 1),
    shape: Shape = groupShape,
    onCheckedChange: (Boolean) -> Unit,
) {
    val t = Theme.current
    // A tap anywhere on the row reports !checked, while the switch reports its own new value, and
    // both reach the same callback. The row never flips by itself: it shows whatever checked the
    // caller passes on the next composition.
    SettingRow({ SettingIconRes(icon) }, title, subtitle, shape, { onCheckedChange(!checked) }) {
        ReSwitch(checked, onCheckedChange)
    }
}

@Composable
fun SettingSwitchGroupItem(
    icon: ImageVector,
    title: String,
    description: String = "",
    subtitle: String = description,
    checked: Boolean,
    groupShape: Shape = settingGroupShape(0, 1),
    shape: Shape = groupShape,
    onCheckedChange: (Boolean) -> Unit,
) {
    // This behaves like the resource overload, but takes a vector icon.
    SettingRow({ SettingIcon(icon, Theme.current.icon) }, title, subtitle, shape, { onCheckedChange(!checked) }) {
        ReSwitch(checked, onCheckedChange)
    }
}

/** A row that opens a menu of [options]; the picked index goes to the callback. */
@Composable
fun SettingDropdownGroupItem(
    icon: ImageVector,
    title: String,
    description: String = "",
    subtitle: String = description,
    displayValue: String = "",
    value: String = displayValue,
    options: List<String>,
    groupShape: Shape = settingGroupShape(0, 1),
    shape: Shape = groupShape,
    onOptionSelected: (Int) -> Unit = {},
    onChange: (Int) -> Unit = onOptionSelected,
) {
    // Only the open or closed state of the menu is kept here; it survives recompositions and
    // starts closed. The chosen option is reported, not stored.
    var expanded by remember { mutableStateOf(false) }
    SettingRow({ SettingIcon(icon, Theme.current.icon) }, title, subtitle, shape, { expanded = true }) {
        Box {
            Text(value, color = Theme.current.accent, fontSize = 13.sp)
            ReDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEachIndexed { i, label ->
                    ReDropdownMenuItem(text = label, onClick = { expanded = false; onChange(i) })
                }
            }
        }
    }
}

/** A row with a segmented choice under it; [options] pair each stored value with its label. */
@Composable
fun <T> SettingSegmentGroupItem(
    icon: ImageVector,
    title: String,
    description: String,
    options: List<Pair<T, String>>,
    selected: T,
    groupShape: Shape,
    onSelectedChange: (T) -> Unit,
) {
    val t = Theme.current
    // The outer column does the clipping and fill for both parts. That is why the header row gets
    // a square shape and no click, and why groupShape rounds the whole block.
    Column(Modifier.fillMaxWidth().clip(groupShape).background(t.panel)) {
        SettingRow({ SettingIcon(icon, t.icon) }, title, description, RoundedCornerShape(0.dp), null) {}
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp).clip(RoundedCornerShape(10.dp)).background(t.panelHi)) {
            options.forEach { (v, label) ->
                val on = v == selected
                // Each segment takes an equal weight, so three options get a third of the row
                // each. Labels are held to one line.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (on) t.accent else Color.Transparent)
                        .clickable { onSelectedChange(v) }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(label, color = if (on) t.onAccent else t.text, fontSize = 12.sp, maxLines = 1) }
            }
        }
    }
}

@Composable
fun SettingSliderGroupItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    value: String,
    progress: Float,
    shape: Shape,
    onProgressChange: (Float) -> Unit,
) {
    val t = Theme.current
    Column(Modifier.fillMaxWidth().clip(shape).background(t.panel)) {
        // The layout matches the segment item: the header row is square and not clickable, and the
        // caller's already formatted value text shows on the right.
        SettingRow({ SettingIcon(icon, t.icon) }, title, subtitle, RoundedCornerShape(0.dp), null) {
            Text(value, color = t.accent, fontSize = 13.sp)
        }
        // progress goes straight to ReSlider and changes come straight back to the caller; the row
        // keeps no copy.
        ReSlider(progress, onProgressChange, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
    }
}

@Composable
fun SettingInfoCard(title: String, description: String) {
    val t = Theme.current
    // The first padding sits outside the clip and acts as an 8 dp top margin. The second padding
    // insets the text inside the panelHi card.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(14.dp)).background(t.panelHi).padding(14.dp)) {
        Text(title, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(description, color = t.subText, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/** A pen family's row: its features, whether this device supports it and whether one is connected. */
@Composable
fun SettingStylusDeviceRow(
    title: String,
    subtitle: String,
    isSupported: Boolean,
    isConnected: Boolean,
    shape: Shape,
    onClick: () -> Unit,
) {
    val t = Theme.current
    SettingRow({ SettingIconRes(R.drawable.ic_pencil) }, title, subtitle, shape, onClick) {
        // The dot checks connection first. A connected pen shows accent even if it is not marked
        // supported, a supported one shows subText, and anything else shows the border color.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (isConnected) t.accent else if (isSupported) t.subText else t.border))
    }
}
