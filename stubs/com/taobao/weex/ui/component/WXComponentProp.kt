// Stand-in for the weex annotation that binds a page prop to a component setter.
package com.taobao.weex.ui.component

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WXComponentProp(val name: String)
