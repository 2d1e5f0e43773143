/*
 * Keeps four row-content composable lambdas, each built once when the object is first accessed and
 * then shared instead of being recreated per composition. Each is invoked with a RowScope
 * receiver, the Composer and an Int of flags.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the premium monitor, created once and shared.
object `ComposableSingletons$PremiumMonitorKt` {
    /**
     * The first argument is this lambda's fixed key. Passing false creates it untracked, since its
     * block is a fixed singleton INSTANCE.
     */
    internal val `lambda$2025395957`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            2025395957,
            false,
            `ComposableSingletons$PremiumMonitorKt$lambda$2025395957$1`.INSTANCE
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$712455017`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            712455017,
            false,
            `ComposableSingletons$PremiumMonitorKt$lambda$712455017$1`.INSTANCE
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * The field name spells the negative key with an underscore where the minus sign would be.
     */
    internal val `lambda$_1746669432`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1746669432,
            false,
            `ComposableSingletons$PremiumMonitorKt$1`.INSTANCE
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1308441508`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            1308441508,
            false,
            `ComposableSingletons$PremiumMonitorKt$lambda$1308441508$1`.INSTANCE
        ) as (RowScope, Composer, Int) -> Unit
}
