/*
 * Turns a flow of sticker entity lists into a flow of StickerUi lists; each collect call collects
 * the upstream flow anew.
 */
package app.syretec.pip

import app.syretec.pip.data.db.StickerEntity
import app.syretec.pip.ui.screens.StickerUi

class StickersFlow(private val flow: kotlinx.coroutines.flow.Flow<List<StickerEntity>>) :
    kotlinx.coroutines.flow.Flow<List<StickerUi>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<StickerUi>>) {
        flow.collect(StickersCollector(collector))
    }
}
