package tv.talratec.app.ui.detail

import android.app.AlertDialog
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import tv.talratec.app.api.RetrofitClient

/**
 * Only a successful response closes the dialog and reloads the reviews; any other response keeps
 * the dialog open so the user can try again, as does a network error; cancellation is passed on.
 */
internal suspend fun DetailActivity.postReview(cId: String, selectedRating: Int, reviewText: String, dialog: AlertDialog) {
    try {
        // The rating and text are sent under the keys "rating" and "text".
        val review = mapOf<String, Any>("rating" to selectedRating, "text" to reviewText)
        val resp = RetrofitClient.api.submitReview(session.getBearerToken(), cId, review)
        if (resp.isSuccessful) {
            dialog.dismiss()
            setupReviews(cId)
            Toast.makeText(this@postReview, "¡Reseña publicada! ★ $selectedRating/5", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this@postReview, "Error al publicar reseña", Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("DETAIL", "Submit error: ${e.message}")
        Toast.makeText(this@postReview, "Error al publicar reseña", Toast.LENGTH_SHORT).show()
    }
}
