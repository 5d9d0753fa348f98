/*
 * Holds one cached composable lambda that draws the visibility icon inside an AnimatedContent
 * scope, choosing the ic_eye or ic_eye_off drawable and a matching tint from its Boolean argument.
 * The private block is wrapped once by composableLambdaInstance and exposed as a four-parameter
 * function that takes the scope, the flag, a Composer and an Int.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

/**
 * 速览图层窗口 —— composable lambdas 缓存。
 */
internal object ComposableSingletonsQuickLayerWindowKt {

    // 显隐图标：可见时用常规图标色，隐藏时用半透明的次要文字色
    private val visibilityIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { visible ->
        val painter = painterResource(
            if (visible) R.drawable.ic_eye else R.drawable.ic_eye_off
        )
        val tint = if (visible) {
            morandi.icon
        } else {
            // A hidden layer keeps the subText colour but at 0.3 alpha, so the icon stays in place
            // while appearing faded.
            morandi.subText.copy(alpha = 0.3f)
        }
        Icon(
            painter = painter,
            contentDescription = "Visibility",
            modifier = Modifier.size(15.dp),
            tint = tint
        )
    }

    /**
     * The cast only restates the block's shape with the Composer and Int parameters made explicit;
     * the fixed key identifies this lambda instance.
     */
    @Suppress("UNCHECKED_CAST")
    val lambda286554452: Function4<AnimatedContentScope, Boolean, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 286554452,
            tracked = false,
            block = visibilityIcon
        ) as Function4<AnimatedContentScope, Boolean, Composer, Int, Unit>
}
