package unnamed

import kotlin.reflect.KCallable

/**
 * Modifier flags of a function; isSuspend restates a property from a supertype.
 */
interface FunctionDescriptor<R> : KCallable<R>, Function<R> {
    /** Is this function an infix function? */
    val isInfix: Boolean

    /** Is this function an inline function? */
    val isInline: Boolean

    /** Is this function an external function? */
    val isExternal: Boolean

    /** Is this function an operator function? */
    val isOperator: Boolean

    /** Is this function a suspend function? */
    override val isSuspend: Boolean
}
