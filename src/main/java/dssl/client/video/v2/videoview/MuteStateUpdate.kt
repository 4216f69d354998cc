/*
 * Mutes or unmutes a player based on its selection and the presenter's mute setting.
 */
package dssl.client.video.v2.videoview

import dssl.client.video.v2.player.MediaPlayer

internal fun applyMuteState(
    player: MediaPlayer,
    presenter: VideoViewModulePresenter,
    selected: Boolean,
    singleVideo: Boolean?
) {
    when {
        // When muteState is true, a selected player keeps its current state; a null singleVideo
        // counts as false.
        selected || singleVideo == true -> if (!presenter.muteState) {
            player.unmute()
        }
        else -> player.mute()
    }
}
