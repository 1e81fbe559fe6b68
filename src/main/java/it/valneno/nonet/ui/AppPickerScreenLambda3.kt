package it.valneno.nonet.ui

import android.content.Context
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.CoroutineScope

class AppPickerScreenLambda3(
   private val scope: CoroutineScope,
   private val store: ModeStore,
   private val mode: FocusMode,
   private val modeId: String?,
   private val context: Context,
   private val focusOn: Boolean,
   private val manager: FocusSessionManager
) : () -> Any {
   override operator fun invoke(): Any {
      return pickerAction(scope, store, mode, modeId, context, focusOn, manager)
   }
}
