/*
 * Builds a uni-app error from a numeric scan error code by looking up its message and keeping the
 * given details.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uniapp.UniError

/**
 * 将扫描桥错误适配为 uni-app 原生错误对象。
 */
open class ScanFailImpl(
	errCode: Number,
	details: Any? = null
) : UniError(), ScanFail {
	/**数字型错误码。 */
	override lateinit var errCode: Number
	/**导致该错误的原始输入或上下文。 */
	override var details: Any? = null

	init {
		this.errSubject = uniErrorSubject
		this.errCode = errCode
		// A code missing from scanErrors leaves errMsg empty.
		this.errMsg = scanErrors[errCode] ?: ""
		this.data = details
		this.details = details
	}

}
