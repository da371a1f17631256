/*
 * Stores ConvType, MsgKind and MsgStatus as their constant names. Reading them back uses valueOf,
 * which throws IllegalArgumentException on a string matching no constant.
 */
package app.syretec.pip.data.db

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun convType(v: ConvType): String = v.name
    @TypeConverter fun convType(v: String): ConvType = ConvType.valueOf(v)
    @TypeConverter fun kind(v: MsgKind): String = v.name
    @TypeConverter fun kind(v: String): MsgKind = MsgKind.valueOf(v)
    @TypeConverter fun status(v: MsgStatus): String = v.name
    @TypeConverter fun status(v: String): MsgStatus = MsgStatus.valueOf(v)
}
