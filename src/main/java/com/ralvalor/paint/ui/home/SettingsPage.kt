/*
 * Renders the settings screen as a two-pane master/detail layout on tablets in landscape, or as a
 * single pane that swaps between a main list and one sub page elsewhere. One remembered subPage
 * value drives both layouts. It is seeded from vm.settingsInitialSubPage, and an effect then
 * consumes that request and resets it to "MAIN". Two complementary BackHandlers decide whether
 * back returns to the main list or calls onExit. SettingsMainPage is the phone-style list, and it
 * only reports the chosen page through onNavigate.
 */
package com.ralvalor.paint.ui.home

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.DeviceUtils
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.Theme

/**
 * onExit defaults to a no-op. In two-pane mode it is handed to every detail page as that page's
 * back action, so leaving a detail page there leaves settings entirely.
 */
@Composable
fun SettingsPageContent(
    vm: PaintViewModel,
    onExit: () -> Unit = {}
) {
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // This is recomputed on each recomposition, so rotating switches layouts. subPage is kept
    // across the switch because its remember has no keys.
    val isTabletLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        DeviceUtils.isTablet(context)
    // The initial mapping runs only on first composition and covers just GENERAL, STYLUS and
    // AUTHOR. "THEME" or "ABOUT" first land on GENERAL or MAIN, then the effect below moves them
    // to the requested page. For example, "THEME" on a phone starts at MAIN and switches to THEME
    // once the effect runs.
    var subPage by remember {
        mutableStateOf(
            when (vm.settingsInitialSubPage) {
                "GENERAL" -> SettingsSubPage.GENERAL
                "STYLUS" -> SettingsSubPage.STYLUS
                "AUTHOR" -> SettingsSubPage.AUTHOR
                else -> if (isTabletLandscape) SettingsSubPage.GENERAL else SettingsSubPage.MAIN
            }
        )
    }

    // The two-pane layout has no MAIN pane, and no nav row is highlighted for it, so entering
    // tablet landscape while on MAIN selects GENERAL. Rotating back does not restore MAIN, so the
    // phone layout then shows the General page.
    LaunchedEffect(isTabletLandscape) {
        if (isTabletLandscape && subPage == SettingsSubPage.MAIN) {
            subPage = SettingsSubPage.GENERAL
        }
    }

    // Keyed on the requested page, so this runs on first composition and whenever the request
    // changes. Each recognised value sets subPage and then writes "MAIN", so a request is acted on
    // once. "MAIN" and unknown values match no branch and leave subPage alone.
    LaunchedEffect(vm.settingsInitialSubPage) {
        when (vm.settingsInitialSubPage) {
            "GENERAL" -> { subPage = SettingsSubPage.GENERAL; vm.settingsInitialSubPage = "MAIN" }
            "STYLUS" -> { subPage = SettingsSubPage.STYLUS; vm.settingsInitialSubPage = "MAIN" }
            "THEME" -> { subPage = SettingsSubPage.THEME; vm.settingsInitialSubPage = "MAIN" }
            "AUTHOR" -> { subPage = SettingsSubPage.AUTHOR; vm.settingsInitialSubPage = "MAIN" }
            "ABOUT" -> { subPage = SettingsSubPage.ABOUT; vm.settingsInitialSubPage = "MAIN" }
        }
    }

    // This handler and the next one have opposite enabled conditions, so exactly one handles a
    // back press. On a phone, back from any sub page returns to the list instead of leaving.
    BackHandler(enabled = !isTabletLandscape && subPage != SettingsSubPage.MAIN) {
        subPage = SettingsSubPage.MAIN
    }

    // In two-pane mode there is no list to return to, so back always exits. On a phone it exits
    // only from MAIN.
    BackHandler(enabled = isTabletLandscape || subPage == SettingsSubPage.MAIN) {
        onExit()
    }

    val current = Theme.current

    if (isTabletLandscape) {
        // Two-pane layout: navigation list on the left, selected sub page on the right
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(current.bg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The nav column has a fixed width of 240dp. Its title stays put while the list below
            // takes the remaining height through weight and scrolls on its own.
            Column(
                modifier = Modifier
                    .width(240.dp)
                    .fillMaxHeight()
                    .background(current.panel)
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 6.dp, end = 6.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.settings_title),
                        color = current.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each row is highlighted when subPage equals its page and sets that page on
                    // click. Selecting a page replaces the detail pane through the AnimatedContent
                    // below.
                    SettingMasterNavRow(R.drawable.ic_settings, stringResource(R.string.settings_general), subPage == SettingsSubPage.GENERAL) { subPage = SettingsSubPage.GENERAL }
                    SettingMasterNavRow(R.drawable.ic_palette, stringResource(R.string.settings_theme), subPage == SettingsSubPage.THEME) { subPage = SettingsSubPage.THEME }
                    SettingMasterNavRow(R.drawable.ic_pencil, stringResource(R.string.settings_stylus), subPage == SettingsSubPage.STYLUS) { subPage = SettingsSubPage.STYLUS }
                    SettingMasterNavRow(R.drawable.ic_author, stringResource(R.string.settings_author_profile), subPage == SettingsSubPage.AUTHOR) { subPage = SettingsSubPage.AUTHOR }
                    SettingMasterNavRow(R.drawable.ic_cloud, stringResource(R.string.settings_sync), subPage == SettingsSubPage.SYNC) { subPage = SettingsSubPage.SYNC }
                    SettingMasterNavRow(R.drawable.ic_info_circle, stringResource(R.string.settings_about), subPage == SettingsSubPage.ABOUT) { subPage = SettingsSubPage.ABOUT }
                }
            }

            // A 1dp vertical divider between the nav column and the detail pane.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(current.border)
            )

            // weight(1f) gives the detail pane all width left after the 240dp column and the
            // divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(current.bg)
            ) {
                // Panes sit side by side with no depth order, so a plain cross-fade (180ms in,
                // 140ms out) is used instead of a directional slide.
                AnimatedContent(
                    targetState = subPage,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(180)) togetherWith
                            fadeOut(animationSpec = tween(140))
                    },
                    label = "TabletDetailTransition"
                ) { targetPage ->
                    when (targetPage) {
                        // Back buttons are hidden here because the nav column is always visible,
                        // and each page's back callback exits settings.
                        SettingsSubPage.GENERAL -> GeneralSettingsSubPage(vm, onExit, showBackButton = false)
                        SettingsSubPage.THEME -> ThemeSettingsSubPage(vm, false) { onExit() }
                        SettingsSubPage.STYLUS -> StylusSettingsSubPage(vm, false) { onExit() }
                        SettingsSubPage.AUTHOR -> AuthorSettingsSubPage(vm, false) { onExit() }
                        SettingsSubPage.SYNC -> SyncSettingsSubPage(vm, false) { onExit() }
                        SettingsSubPage.ABOUT -> AboutSettingsSubPage(onExit, showBackButton = false)
                        // MAIN only shows here briefly, before the effect keyed on
                        // isTabletLandscape switches to GENERAL, so it renders the General page as
                        // a fallback.
                        SettingsSubPage.MAIN -> GeneralSettingsSubPage(vm, onExit, showBackButton = false)
                    }
                }
            }
        }
    } else {
        // The direction depends on the target. Opening a sub page slides it in from the full width
        // on the right while the list drifts a third left. Returning to MAIN reverses this. With a
        // 300px width, the incoming page starts at 300 and the outgoing one ends at -100.
        AnimatedContent(
            targetState = subPage,
            transitionSpec = {
                if (targetState != SettingsSubPage.MAIN) {
                    slideInHorizontally(tween(250, easing = FastOutSlowInEasing)) { it } + fadeIn(animationSpec = tween(200)) togetherWith
                        slideOutHorizontally(tween(200)) { -it / 3 } + fadeOut(animationSpec = tween(150))
                } else {
                    slideInHorizontally(tween(250, easing = FastOutSlowInEasing)) { -it / 3 } + fadeIn(animationSpec = tween(200)) togetherWith
                        slideOutHorizontally(tween(200)) { it } + fadeOut(animationSpec = tween(150))
                }
            },
            label = "SettingsSubPageTransition"
        ) { targetPage ->
            when (targetPage) {
                // On a phone, each sub page's back action returns to the main list instead of
                // calling onExit.
                SettingsSubPage.GENERAL -> GeneralSettingsSubPage(vm, { subPage = SettingsSubPage.MAIN })
                SettingsSubPage.THEME -> ThemeSettingsSubPage(vm) { subPage = SettingsSubPage.MAIN }
                SettingsSubPage.STYLUS -> StylusSettingsSubPage(vm) { subPage = SettingsSubPage.MAIN }
                SettingsSubPage.AUTHOR -> AuthorSettingsSubPage(vm) { subPage = SettingsSubPage.MAIN }
                SettingsSubPage.SYNC -> SyncSettingsSubPage(vm) { subPage = SettingsSubPage.MAIN }
                SettingsSubPage.ABOUT -> AboutSettingsSubPage({ subPage = SettingsSubPage.MAIN })
                // The list passes the chosen page straight into subPage, which triggers the
                // forward slide above.
                SettingsSubPage.MAIN -> SettingsMainPage { subPage = it }
            }
        }
    }
}

/**
 * Holds no state of its own; each row only calls onNavigate with its page.
 */
@Composable
private fun SettingsMainPage(
    onNavigate: (SettingsSubPage) -> Unit
) {
    val current = Theme.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(current.bg)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // widthIn(max = 680.dp) before fillMaxWidth caps the content width on wide screens, and
        // the outer column's CenterHorizontally centres the capped block.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading uses 26sp here versus 22sp in the tablet nav column.
            Text(stringResource(R.string.settings_title), color = current.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.settings_main_desc),
                color = current.subText,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            SettingCategoryTitle(stringResource(R.string.settings_group_tools))
            SettingGroup {
                // Each settingGroupShape call gets the row's index and the group's row count, here
                // 0 to 2 of 3. These numbers must be updated when rows are added, removed or
                // reordered.
                SettingNavGroupItem(R.drawable.ic_settings, stringResource(R.string.settings_general), stringResource(R.string.settings_general_sub), shape = settingGroupShape(0, 3), onClick = { onNavigate(SettingsSubPage.GENERAL) })
                SettingNavGroupItem(R.drawable.ic_palette, stringResource(R.string.settings_theme), stringResource(R.string.settings_nav_theme_sub), shape = settingGroupShape(1, 3), onClick = { onNavigate(SettingsSubPage.THEME) })
                SettingNavGroupItem(R.drawable.ic_pencil, stringResource(R.string.settings_stylus), stringResource(R.string.settings_nav_stylus_sub), shape = settingGroupShape(2, 3), onClick = { onNavigate(SettingsSubPage.STYLUS) })
            }

            Spacer(Modifier.height(4.dp))
            SettingCategoryTitle(stringResource(R.string.settings_group_creation_copyright))
            SettingGroup {
                // Single-row groups pass index 0 and count 1.
                SettingNavGroupItem(R.drawable.ic_author, stringResource(R.string.settings_author_profile), stringResource(R.string.settings_nav_author_sub), shape = settingGroupShape(0, 1), onClick = { onNavigate(SettingsSubPage.AUTHOR) })
            }

            Spacer(Modifier.height(4.dp))
            SettingCategoryTitle(stringResource(R.string.settings_group_sync))
            SettingGroup {
                SettingNavGroupItem(R.drawable.ic_cloud, stringResource(R.string.settings_sync), stringResource(R.string.settings_nav_sync_sub), shape = settingGroupShape(0, 1), onClick = { onNavigate(SettingsSubPage.SYNC) })
            }

            Spacer(Modifier.height(4.dp))
            SettingCategoryTitle(stringResource(R.string.settings_group_app_info))
            SettingGroup {
                // The version shown is a string literal in code, so it does not follow the build's
                // version.
                SettingNavGroupItem(R.drawable.ic_info_circle, stringResource(R.string.settings_about), stringResource(R.string.settings_nav_about_sub), shape = settingGroupShape(0, 1), value = "v1.6.1", onClick = { onNavigate(SettingsSubPage.ABOUT) })
            }

            // Adds 100dp of empty scroll space after the last group.
            Spacer(Modifier.height(100.dp))
        }
    }
}
