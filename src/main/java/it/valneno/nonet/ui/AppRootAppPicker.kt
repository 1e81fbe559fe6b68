package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * App picker route content; its two callbacks open the "preset/create" route or the edit route for
 * a given mode id.
 */
internal class AppRootAppPicker(
  private val focusSessionManager: FocusSessionManager,
  private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (
      isTraceInProgress()
    ) {
      traceEventStart(1513413399, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:165)",
      )
    }
    // Callbacks are remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-136103869)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // An unwritten slot or a new navController instance rebuilds the create callback.
    if (changedInstance || remembered === Composer.Empty) {
      val callback: Function0<Unit> = {
        navController.navigate("preset/create")
      }
      remembered = callback
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onCreatePreset = remembered as Function0<Unit>
    composer.endReplaceGroup()
    // Each callback has its own replace group and slot, so the two remembered lambdas are stored
    // and rebuilt independently.
    composer.startReplaceGroup(-136101169)
    val changedInstance1 = composer.changedInstance(navController)
    var remembered1 = composer.rememberedValue()
    if (changedInstance1 || remembered1 === Composer.Empty) {
      // The mode id is appended to the route as is: for modeId "focus1" the route is
      // "preset/edit/focus1".
      val callback: Function1<String, Unit> =
          { modeId ->
        navController.navigate("preset/edit/$modeId")
      }
      remembered1 = callback
      composer.updateRememberedValue(remembered1)
    }
    @Suppress("UNCHECKED_CAST")
    val onEditPreset = remembered1 as Function1<String, Unit>
    composer.endReplaceGroup()
    AppPickerScreen(
        focusSessionManager, onCreatePreset,
        onEditPreset, composer, 0
    )
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
