package com.cms.nettik

/** Default per-item lambda for the list; always yields null. */
internal object PPPoEScreenDefaultItemKey : (Any) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null.
     */
    override fun invoke(it: Any): Any? = null
}
