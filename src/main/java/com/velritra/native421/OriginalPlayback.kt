/*
 * Sends playlist and transport commands to the receiver over an OriginalConnection. It builds
 * frames from the shared OriginalPlaylist or GqProtocol constants, and most commands return the
 * connection's send result.
 */
package com.velritra.native421

class OriginalPlayback(
    private val connection: OriginalConnection,
    val playlist: OriginalPlaylist,
) {
    fun sendPlaylist() {
        // An empty playlist sends nothing.
        if (playlist.count <= 0) return
        connection.send(playlist.toReceiverPlaylistFrame())
    }

    fun clearReceiverPlaylist() {
        // The local playlist is emptied before the receiver is told to clear, using a frame with
        // no item IDs and index 0.
        playlist.clear()
        connection.send(playlist.toReceiverPlaylistFrame())
    }

    fun playSelected(index: Int): Boolean {
        // Returns false without sending when the playlist yields no frame for this index.
        val frame = playlist.selectionFrame(index) ?: return false
        connection.send(frame)
        return true
    }

    fun play(): Boolean = connection.send(GqProtocol.play)
    fun pause(): Boolean = connection.send(GqProtocol.pause)
    fun stop(): Boolean = connection.send(GqProtocol.stop)
    fun previousTf(): Boolean = connection.send(GqProtocol.tfPrevious)
    fun nextTf(): Boolean = connection.send(GqProtocol.tfNext)
    fun allLoop(): Boolean = connection.send(GqProtocol.tfLoopAll)
    fun shuffle(): Boolean = connection.send(GqProtocol.tfShuffle)
    fun oneLoop(): Boolean = connection.send(GqProtocol.tfLoopOne)
}
