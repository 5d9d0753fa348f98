package com.ralvalor.paint.ui.dialog

/**对任意项都返回 null 的默认函数*/
object NullItemKey : (Any?) -> Any? {
    /**始终返回 null*/
    override fun invoke(item: Any?): Any? = null
}
