package app.syretec.pip.data.db

/** Listed in PipDatabase's entities; no table or query uses it yet. */
class InstalledPackEntity
