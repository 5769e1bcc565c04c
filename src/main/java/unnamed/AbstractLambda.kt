/*
 * Continuation-backed function object that reports its fixed arity and, with no completion
 * attached, renders itself through LambdaRenderer instead of the default string.
 */
package unnamed

abstract class AbstractLambda(private val arity: Int, completion: Continuation<Any?>?) :
    ContinuationImpl(completion), FunctionBase<Any?> {
    constructor(arity: Int) : this(arity, null)

    override fun getArity(): Int = arity

    override fun toString(): String =
        if (completion == null) LambdaRenderer.renderLambdaToString(this) else super.toString()
}
