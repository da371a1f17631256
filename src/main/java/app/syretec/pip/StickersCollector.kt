package app.syretec.pip

import app.syretec.pip.data.db.StickerEntity
import app.syretec.pip.ui.screens.StickerUi

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [StickerEntity] of the sticker library to a [StickerUi] and forwards the list to
 * [collector]. Used by [StickersFlow].
 */
class StickersCollector(private val collector: FlowCollector<List<StickerUi>>) :
    FlowCollector<List<StickerEntity>> {
    override suspend fun emit(value: List<StickerEntity>) {
        // Only id and path carry over; an empty library forwards an empty list, not nothing.
        collector.emit(value.map { StickerUi(it.id, it.path) })
    }
}
