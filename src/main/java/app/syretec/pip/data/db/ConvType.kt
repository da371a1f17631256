/*
 * Names the two conversation kinds that Converters stores by name.
 */
package app.syretec.pip.data.db

enum class ConvType { DIRECT, GROUP }
