package kotlinx.coroutines.reactive.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * Transforms a [Publisher] of `T` items into [Flow] of `T: Any` items.
 *
 * * The flow is a cold flow: each [Flow.collect] subscribes to the received [Publisher]
 *   and cancels the subscription when done.
 * * The given [batchSize] specifies the `request(n)` value to the received [Publisher].
 *
 * Note that the flow does not pass elements having a `null` value. This is done in accordance with the
 * reactive streams specification that prohibits `null` values to be signalled by the producer.
 */
internal class PublisherAsFlow<T: Any>(private val publisher: Publisher<T>, private val batchSize: Int) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Capacity equals batchSize, which is the most items the publisher may have outstanding,
        // so offer in onNext has room unless that demand is exceeded.
        val channel = Channel<T>(batchSize)

        val subscriber = ReactiveSubscriber<T>(channel, batchSize)
        publisher.subscribe(subscriber)

        // The subscription is cancelled both on normal completion and on error.
        try {
            var consumed = 0

            for (v in channel) {
                collector.emit(v)
                // Ask for more only after a whole batch is emitted: with batchSize 4, request 4 at
                // subscribe, then 4 more after every 4th item.
                if (++consumed == batchSize) {
                    consumed = 0
                    subscriber.subscription.request(batchSize.toLong())
                }
            }

        } catch (e: Throwable) {
            subscriber.subscription.cancel()
            throw e
        }  
        
        subscriber.subscription.cancel()
    }
    
    private class ReactiveSubscriber<T : Any>(
        private val channel: Channel<T>,
        private val batchSize: Int
    ) : Subscriber<T> {

        lateinit var subscription: Subscription

        override fun onComplete() {
            channel.close()
        }

        override fun onSubscribe(s: Subscription) {
            subscription = s
            s.request(batchSize.toLong())
        }

        override fun onNext(t: T) {
            // A full channel means the publisher sent more than was requested.
            if (channel.offer(t)) return
            throw IllegalArgumentException("Element $t was not added to channel because it was full, $channel")
        }

        override fun onError(t: Throwable?) {
            // A null cause closes normally; otherwise the collecting loop rethrows it.
            channel.close(t)
        }
    }
}
