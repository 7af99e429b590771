package unnamed

import android.content.Context

/** A message the screen shows, resolved against the app's resources. */
interface UiMessage {
    fun resolve(context: Context): String
}

data class StringMessage(val resId: Int, val args: List<Any> = emptyList()) : UiMessage {
    override fun resolve(context: Context): String = context.getString(resId, *args.toTypedArray())

    companion object {
        @Suppress("FunctionName")
        fun Resource(resId: Int, args: List<Any>) = StringMessage(resId, args)
    }
}
