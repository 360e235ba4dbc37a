/*
 * Asks the server to remove a title from continue watching. If the request succeeds, it hides the
 * removal container and shows a toast.
 */
package tv.talratec.app.ui.detail

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import tv.talratec.app.api.RetrofitClient

internal suspend fun DetailActivity.removeFromContinueWatching(token: String, cId: String, removeCWContainer: LinearLayout) {
    try {
        // If this call throws, the function returns at once, so the container stays visible and no
        // toast appears.
        RetrofitClient.api.removeFromContinueWatching(token, cId)
    } catch (e: Exception) { return }
    try {
        removeCWContainer.visibility = View.GONE
        Toast.makeText(this, "Eliminado de Continuar Viendo", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {}
}
