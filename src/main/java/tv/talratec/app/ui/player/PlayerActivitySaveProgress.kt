/*
 * Posts the payload as JSON to "/auth/progress" under the API base, which is the api.base system
 * property or else a built-in default. The token is sent unchanged as the Authorization header.
 * execute() is synchronous, so the call blocks its thread for up to the 10-second timeouts. Every
 * exception is swallowed.
 */
package tv.talratec.app.ui.player

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

fun PlayerActivity.saveProgress(payload: Map<String, Any?>, token: String) {
    try {
        val json = Gson().toJson(payload)
        val body = json.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url((System.getProperty("api.base") ?: "https://api.vodapp.example/api") + "/auth/progress")
            .addHeader("Authorization", token)
            .post(body)
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        // The response is closed without its status being checked, so the caller never learns
        // whether the server stored the progress.
        client.newCall(req).execute().close()
    } catch (_: Exception) {}
}
