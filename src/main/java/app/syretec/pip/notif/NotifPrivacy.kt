package app.syretec.pip.notif

/** How much a notification reveals on the lock screen. */
enum class NotifPrivacy(val label: String, val blurb: String) {
    /**
     * Entries run from most to least revealing.
     */
    FULL("Show everything", "Sender and message on the lock screen"),
    SENDER("Sender only", "Name shows, message text stays hidden until unlocked"),
    HIDDEN("Hide all", "Just 'New message' on the lock screen"),
}
