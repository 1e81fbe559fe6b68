/*
 * Packages a preset deletion as a zero-argument function object that holds every value it needs
 * until it is called.
 */
package it.valneno.nonet.ui

import android.content.Context
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Any lets an instance be passed wherever a no-argument callback is expected.
 */
class DeletePresetAction(
   private val scope: CoroutineScope,
   private val store: ModeStore,
   private val mode: FocusMode,
   private val activeModeId: String?,
   private val context: Context,
   private val focusOn: Boolean,
   private val manager: FocusSessionManager
) : () -> Any {
   override operator fun invoke(): Any {
      // Each call hands all seven constructor values unchanged to launchDeletePreset and returns
      // whatever that call returns.
      return launchDeletePreset(scope, store, mode, activeModeId, context, focusOn, manager)
   }
}
