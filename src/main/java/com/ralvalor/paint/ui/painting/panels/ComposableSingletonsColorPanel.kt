/*
 * Holds five composable lambdas, each taking a tint color and drawing one small icon with it. Four
 * show a drawable through Icon at 18 dp, with a string resource as content description. The fifth
 * paints its icon directly on a 17 dp Canvas and gives no content description. None holds state;
 * the tint is the only input.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import kotlin.math.min

// Tab icons of the color panel, each tinted with the color passed in.
object `ComposableSingletons$ColorPanelKt` {

    /**
     * The tint is applied over the drawable's own colors, so the same icon can be shown in
     * different colors.
     */
    internal val `lambda$_1367689887`: @Composable (Color) -> Unit = { tint: Color ->
        Icon(
            painter = painterResource(R.drawable.ic_sliders),
            contentDescription = stringResource(R.string.color_tab_slider),
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }

    internal val `lambda$_1482806169`: @Composable (Color) -> Unit = { tint: Color ->
        Icon(
            painter = painterResource(R.drawable.ic_tabler_color_wheel),
            contentDescription = stringResource(R.string.color_tab_wheel),
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }

    /**
     * Uses the same 18 dp size and tint handling as the other Icon lambdas; only the drawable and
     * its description differ.
     */
    internal val `lambda$_2090980320`: @Composable (Color) -> Unit = { tint: Color ->
        Icon(
            painter = painterResource(R.drawable.ic_grid),
            contentDescription = stringResource(R.string.color_tab_palette),
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }

    // Circle outline with a filled triangle whose corners carry small dots.
    internal val `lambda$1480696543`: @Composable (Color) -> Unit = { tint: Color ->
        Canvas(
            modifier = Modifier.size(17.dp),
            onDraw = {
                val radius = min(size.width, size.height) / 2f
                drawCircle(
                    color = tint,
                    radius = radius,
                    style = Stroke(width = 1.8.dp.toPx()),
                )
                val center = Offset(size.width / 2f, size.height / 2f)
                val r = radius * 0.52f
                val p1 = Offset(center.x, center.y - r)
                val p2 = Offset(center.x + (r * 0.866f), center.y + (r * 0.5f))
                val p3 = Offset(center.x - (r * 0.866f), center.y + (r * 0.5f))
                val path = Path().apply {
                    // The corners form an equilateral triangle in a circle of radius r, which is
                    // 0.52 of the outline radius. The factors 0.866 and 0.5 are cos 30° and sin
                    // 30°, which place the corners at the top, lower right and lower left. On a 40
                    // by 40 px canvas, radius 20 and r 10.4 give p1 (20, 9.6), p2 (29.0, 25.2) and
                    // p3 (11.0, 25.2).
                    moveTo(p1.x, p1.y)
                    lineTo(p2.x, p2.y)
                    lineTo(p3.x, p3.y)
                    close()
                }
                drawPath(path = path, color = tint.copy(alpha = 0.35f))
                drawPath(path = path, color = tint, style = Stroke(width = 1.2.dp.toPx()))
                drawCircle(color = tint, radius = 1.8.dp.toPx(), center = p1)
                drawCircle(color = tint, radius = 1.8.dp.toPx(), center = p2)
                drawCircle(color = tint, radius = 1.8.dp.toPx(), center = p3)
            },
        )
    }

    /**
     * Unlike the Canvas lambda above, this icon gets its content description from resources.
     */
    internal val `lambda$757406110`: @Composable (Color) -> Unit = { tint: Color ->
        Icon(
            painter = painterResource(R.drawable.ic_tabler_color_square),
            contentDescription = stringResource(R.string.color_tab_square),
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}
