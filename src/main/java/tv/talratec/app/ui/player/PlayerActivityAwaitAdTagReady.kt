/*
 * Suspends the caller until the activity's adTagReady completes.
 */
package tv.talratec.app.ui.player

suspend fun PlayerActivity.awaitAdTagReady() {
    adTagReady.await()
}
