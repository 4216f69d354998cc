/*
 * Wraps a presenter as the receiver of a one-argument function reference, so each player event
 * passed to invoke reaches the presenter's onPlayerEvent.
 */
package dssl.client.video.v2.videoview

import dssl.client.video.v2.player.MediaPlayer
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UriPlayerEventReference(presenter: VideoViewModulePresenter) :
    FunctionReference(1, presenter),
    Function1<MediaPlayer.Event, Any?> {
    /**
     * The cast holds because the constructor passes the presenter as the receiver.
     */
    override fun invoke(p1: MediaPlayer.Event) {
        (receiver as VideoViewModulePresenter).onPlayerEvent(p1)
    }

    /**
     * The name, owner and JVM signature describe the target for Kotlin reflection and must match
     * the declaration of onPlayerEvent.
     */
    override val name: String
        get() = "onPlayerEvent"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(VideoViewModulePresenter::class.java)

    override fun getSignature(): String =
        "onPlayerEvent(Ldssl/client/video/v2/player/MediaPlayer\$Event;)V"
}
