/*
 * Builds a JSON description of a feedback form and posts it to the feedback server. The product
 * name and type, the chosen types with their chosen sub types, and the description go into the
 * body on the calling thread. The images are read, Base64-encoded and added inside the background
 * task, which also opens the connection. The outcome comes back through a second post, which shows
 * a toast and closes the activity only on success.
 */
package com.syneno.utils

import android.app.Activity
import android.util.Base64
import com.android.absbase.App
import com.android.absbase.utils.PrefHelper
import com.android.absbase.utils.ThreadTask
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The app as the feedback service knows it, and the sending of the feedback form. */
object FeedbackInfo {
    @JvmStatic
    fun getProductName(): String = App.getMainPackageName()

    @JvmStatic
    fun getProductType(): String = "android"

    /**
     * Posts the chosen types (with their chosen sub types), the description and the images as JSON
     * to the feedback server (the pref "feedback_server_url", else the string), on a background thread. Sent: a thank-you toast and the form closes;
     * otherwise a toast and the form stays.
     */
    @JvmStatic
    fun submit(activity: Activity, request: FeedbackRequest) {
        val types = JSONArray()
        // Unchosen types drop out, and a chosen type without sub types gets an empty sub array.
        for (type in request.types.filter { it.isSelected }) {
            types.put(JSONObject().put("name", type.name)
                    .put("sub", JSONArray(type.subItems.orEmpty().filter { it.isSelected }.map { it.name })))
        }
        val body = JSONObject().put("product", getProductName()).put("type", getProductType())
                .put("types", types).put("description", request.description)
        ThreadTask.post({
            val sent = try {
                val images = JSONArray()
                for (image in request.images) {
                    // A uri that gives no stream throws here, and since every exception turns into
                    // false, the whole send counts as failed.
                    val bytes = activity.contentResolver.openInputStream(image.uri)!!.use { it.readBytes() }
                    images.put(Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                // A server url saved in the default prefs wins over the built-in string.
                val url = PrefHelper.default.getString("feedback_server_url", null) ?: activity.getString(R.string.feedback_server_url)
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.put("images", images).toString().toByteArray()) }
                // Any 2xx status counts as sent: 204 / 100 gives 2, while 302 gives 3.
                connection.responseCode / 100 == 2
            } catch (e: Exception) {
                false
            }
            ThreadTask.post({
                if (sent) {
                    ToastUtils.show(R.string.feedback_sent)
                    activity.finish()
                } else {
                    ToastUtils.show(R.string.feedback_not_sent)
                }
            }, 0L, 1)
        }, 0L, 0)
    }
}
