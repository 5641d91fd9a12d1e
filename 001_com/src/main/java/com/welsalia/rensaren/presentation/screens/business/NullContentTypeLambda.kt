package com.welsalia.rensaren.presentation.screens.business

// Default contentType lambda of items(...): every item gets a null content type.
object NullContentTypeLambda : Function1<Any?, Void?> {
    /**
     * With null for every item, all items share one content type and can reuse each other's
     * compositions.
     */
    override fun invoke(it: Any?): Void? = null
}
