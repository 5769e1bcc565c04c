package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A continuation that resumes [completion] when its own block is done; it runs in the
 * completion's context.
 */
public abstract class ContinuationImpl(@JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion!!.context

    override fun toString(): String = "Continuation at ${javaClass.name}"
}

/**
 * A function object that knows how many parameters it takes.
 */
public interface FunctionBase<out R> : Function<R> {
    public fun getArity(): Int
}

public object LambdaRenderer {
    /**
     * Renders a lambda as its function type, e.g. `Function1<java.lang.Integer, java.lang.String>`.
     */
    @JvmStatic
    public fun renderLambdaToString(lambda: Any): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull()?.toString() ?: lambda.javaClass.name
        return type.removePrefix("kotlin.jvm.functions.")
    }
}
