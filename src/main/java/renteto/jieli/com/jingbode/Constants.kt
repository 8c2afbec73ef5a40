package renteto.jieli.com.jingbode

// Custom-command bytes: CustomCmd data is [CMD_VOL | CMD_MIC, CMD_READ | CMD_WRITE | CMD_UPDATE, values...]
const val CMD_VOL: Byte = 0x11
const val CMD_MIC: Byte = 0x12
const val CMD_READ: Byte = 0x01
const val CMD_WRITE: Byte = 0x02
const val CMD_UPDATE: Byte = 0x03
