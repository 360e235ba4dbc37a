package tv.talratec.app.models

/**
 * One entry of the watched list (auth/profile/{userId}/watched) as getContinueWatching decodes it;
 * no caller reads its fields.
 */
class WatchedContent
