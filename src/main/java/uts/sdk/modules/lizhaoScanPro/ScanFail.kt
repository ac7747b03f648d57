package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uniapp.IUniError

/**
 * 扫描错误载荷。
 */
interface ScanFail : IUniError {
	/**导致该错误的原始输入或上下文。 */
	var details: Any?
	/**数字型错误码。 */
	override var errCode: Number
}
