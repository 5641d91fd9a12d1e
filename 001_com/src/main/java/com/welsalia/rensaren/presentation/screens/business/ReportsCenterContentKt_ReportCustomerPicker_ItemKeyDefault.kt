/*
 * A function object that ignores its argument and always returns null.
 */
package com.welsalia.rensaren.presentation.screens.business

object ReportsCenterContentKt_ReportCustomerPicker_ItemKeyDefault : Function1<Any?, Void?> {
    override fun invoke(p0: Any?): Void? {
        return null
    }
}
