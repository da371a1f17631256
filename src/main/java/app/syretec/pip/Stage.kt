package app.syretec.pip

/** Which screen we are on. */
enum class Stage { LOADING, INTRO, SIGN_IN, HANDLE, LOOK, HOME }
