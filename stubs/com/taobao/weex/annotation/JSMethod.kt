// Stand-in for the weex annotation that exposes a component method to the page's JS.
package com.taobao.weex.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class JSMethod(val uiThread: Boolean = true)
