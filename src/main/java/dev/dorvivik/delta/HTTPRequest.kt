/*
 * Sends a JSON POST carrying a session value and routes the outcome back to MainActivity. Every
 * call shares one lazily created Volley queue, so the context from the first call backs the queue
 * for the rest of the process. A success is logged and handed to positiveCallback. A failure
 * instead raises a dialog that cannot be dismissed by tapping outside; its buttons retry, quit the
 * process, or run negativeCallback. The initial flag decides what retry means: rerun
 * MainActivity.initialCheck or reload the WebView.
 */
package dev.dorvivik.delta

import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.dorvivik.delta.databinding.ActivityMainBinding
import org.json.JSONObject
import kotlin.system.exitProcess

class HTTPRequest {
    companion object {
        private var sharedQueue: RequestQueue? = null

        fun request(url: String, session: String?, context: Context, resources: Resources, activity: MainActivity, initial: Boolean, binding: ActivityMainBinding, positiveCallback: (response: JSONObject) -> Unit = {}, negativeCallback: (_: Unit) -> Unit = {}) {
            // One Volley queue, started on the first call, serves every request.
            val queue = sharedQueue ?: Volley.newRequestQueue(context).also { sharedQueue = it }
            val json = JSONObject()
            // With a null session, org.json's put removes the key, so the body sent is an empty
            // object rather than one holding a null.
            json.put("session", session)

            queue.add(JsonObjectRequest(
                Request.Method.POST,
                url,
                json,
                { response ->
                    Log.i("HTTPRequest", response.toString())

                    positiveCallback(response)
                },
                { error ->
                    MaterialAlertDialogBuilder(context).setCancelable(false)
                        .setTitle(resources.getString(R.string.offline_title))
                        .setMessage(resources.getString(R.string.offline_message))
                        .setPositiveButton(resources.getString(R.string.offline_retry)) { _, _ ->
                            if (initial) {
                                // During the startup check no page has been loaded yet, so retry
                                // repeats the whole check, which on another failure shows this
                                // dialog again.
                                activity.initialCheck()
                            } else {
                                binding.webView.reload()
                            }
                        }
                        .setNegativeButton(resources.getString(R.string.offline_close)) { _, _ ->
                            activity.moveTaskToBack(true)
                            exitProcess(0)
                        }
                        .setNeutralButton(resources.getString(R.string.offline_status)) { _, _ ->
                            negativeCallback(Unit)
                        }.show()

                    // The dialog is shown first and the error is logged afterwards; the dialog
                    // text does not include the error message.
                    Log.e("HTTPRequest", "Request error: ${error.localizedMessage}")
                }
            ))
        }
    }
}
