/*
 * Checks two coroutine helpers without any dispatcher: startCoroutine running a block under
 * ThreadContextElement instances, and cancelConsumed on a ReceiveChannel. Local saves the
 * thread-local's previous value as its state in updateState and puts that value back in
 * restoreState. The tests can therefore see the new value inside the block and the old one after
 * it. The blocks never suspend, so each completion has fired by the time startCoroutine returns.
 */
package com.alneno.net.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.ChannelResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import unnamed.ReceiveChannel
import unnamed.SuspendIterator
import unnamed.ThreadContextElement
import unnamed.cancelConsumed
import unnamed.startCoroutine

class LibraryCoroutineTest {
    private val a = ThreadLocal<String?>()
    private val b = ThreadLocal<String?>()

    /** Sets [local] to [value] while its coroutine runs. */
    class Local(private val local: ThreadLocal<String?>, private val value: String) : ThreadContextElement<String?> {
        // A fresh key object per instance means Local(a, ...) + Local(b, ...) keeps both elements
        // in the context, instead of the second replacing the first under a shared key.
        override val key = object : CoroutineContext.Key<Local> {}
        override fun updateState(context: CoroutineContext): String? = local.get().also { local.set(value) }
        override fun restoreState(context: CoroutineContext, oldState: String?) = local.set(oldState)
    }

    @Test
    fun oneThreadContextElementIsSetWhileTheBlockRunsAndRestoredAfter() {
        a.set("old")
        var result: Result<String?>? = null
        val block: suspend Unit.() -> String? = { a.get() }
        block.startCoroutine(Unit, Continuation(Local(a, "new")) { result = it })
        assertEquals("new", result!!.getOrThrow())
        assertEquals("old", a.get())
    }

    @Test
    fun severalElementsAreRestoredEvenWhenTheBlockThrows() {
        a.set("a0")
        b.set("b0")
        var result: Result<String>? = null
        // The exception message is built inside the block, so "a1b1" proves both elements were
        // active at the same time.
        val block: suspend Unit.() -> String = { throw IllegalStateException(a.get() + b.get()) }
        block.startCoroutine(Unit, Continuation(Local(a, "a1") + Local(b, "b1")) { result = it })
        assertEquals("a1b1", result!!.exceptionOrNull()!!.message)
        assertEquals("a0", a.get())
        assertEquals("b0", b.get())
    }

    /**
     * Only cancel matters here; it keeps the last cause so the test can inspect it.
     */
    class Channel : ReceiveChannel<Int> {
        var cause: CancellationException? = null
        override suspend fun receive(): ChannelResult<Int> = throw UnsupportedOperationException()
        override fun iterator(): SuspendIterator<Int> = throw UnsupportedOperationException()
        override fun cancel(cause: CancellationException?) {
            this.cause = cause
        }
    }

    @Test
    fun consumedChannelIsCancelledWithTheFailureWrapped() {
        val channel = Channel()
        val failure = IOException("consumer failed")
        channel.cancelConsumed(failure)
        // A non-cancellation failure arrives wrapped, as the cause of a new CancellationException,
        // while a CancellationException is passed to cancel as the very same object.
        assertSame(failure, channel.cause!!.cause)
        val cancellation = CancellationException("stop")
        channel.cancelConsumed(cancellation)
        assertSame(cancellation, channel.cause)
    }
}
