/*
 * Awaits model.refresh, so callers suspend until that call returns.
 */
package app.syretec.pip

internal suspend fun refreshModel(model: PipViewModel) { model.refresh() }
