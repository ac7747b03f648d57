/*
 * Collects the scan configuration into one open class. Every constructor parameter is nullable and
 * defaults to null, so a caller passes only the settings it needs. Six parameters are handed to
 * the ScanActionOptions constructor: the view ID and the error, overlay, success, fail and
 * complete callbacks. All other parameters become mutable properties here, covering formats,
 * multi-code and continuous modes, camera, interface styling, feedback, overlay, permission
 * settings and a per-frame result callback.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSArray

/**
 * The parameters from scannerId through complete have no var, so this class does not store them;
 * they exist here only as arguments to the ScanActionOptions constructor. Because they sit between
 * captureOnSuccess and formats, a call that passes arguments by position must follow that exact
 * order, so named arguments are the easier choice.
 */
open class ScanOptions(
	/**
	 * 是否返回详细诊断日志
	 */
	var enableDiagnostics: Boolean? = null,
	/**
	 * 单次识别成功后是否自动保存图片
	 */
	var captureOnSuccess: Boolean? = null,
	/**
	 * 预扫描视图 ID
	 */
	scannerId: String? = null,
	/**
	 * 扫码失败回调
	 */
	onError: ((ScanFail) -> Unit)? = null,
	/**
	 * 悬浮窗事件回调
	 */
	onOverlayEvent: ((Any) -> Unit)? = null,
	success: ((Any) -> Unit)? = null,
	fail: ((ScanFail) -> Unit)? = null,
	complete: ((Any) -> Unit)? = null,
	/**
	 * 条码格式列表，例如 `["QR_CODE", "EAN_13"]`
	 */
	var formats: UTSArray<String>? = null,
	/**
	 * 条码内容最小长度
	 */
	var minBarcodeLength: Number? = null,
	/**
	 * 是否返回本轮识别到的全部条码结果
	 */
	var returnAllResults: Boolean? = null,
	/**
	 * 是否启用多码候选框选择
	 */
	var enableMultiCodeSelection: Boolean? = null,
	/**
	 * 多码场景下等待所有可见二维码稳定入帧的窗口，单位毫秒
	 */
	var multiCodeDetectionWaitMs: Number? = null,
	/**
	 * 是否启用连续扫码模式
	 */
	var continuous: Boolean? = null,
	/**
	 * 连续扫码的最小识别间隔，单位毫秒
	 */
	var continuousIntervalMs: Number? = null,
	/**
	 * 是否显示连续扫码模式切换按钮
	 */
	var showContinuousToggle: Boolean? = null,
	/**
	 * 是否显示相册入口
	 */
	var enableAlbum: Boolean? = null,
	/**
	 * 是否显示手电筒入口
	 */
	var enableTorch: Boolean? = null,
	/**
	 * 摄像头缩放比例
	 */
	var zoomRatio: Number? = null,
	/**
	 * 是否优先选择具备近焦能力的摄像头
	 */
	var autoZoom: Boolean? = null,
	/**
	 * 是否启用近焦锁定
	 */
	var nearFocusLock: Boolean? = null,
	/**
	 * 是否显示扫码主视图框
	 */
	var showScanFrame: Boolean? = null,
	/**
	 * 是否显示扫码主界面的半透明遮罩
	 */
	var showMaskOverlay: Boolean? = null,
	/**
	 * 扫码框样式
	 */
	var scanFrameStyle: ScanFrameStyle? = null,
	/**
	 * 扫码线颜色，支持十六进制颜色值，例如 `#4CD964`
	 */
	var scanLineColor: String? = null,
	/**
	 * 主扫码界面底部提示文案
	 */
	var tipText: String? = null,
	/**
	 * 主扫码界面文本配置
	 */
	var uiTextConfig: ScanUiTextConfig? = null,
	/**
	 * 主扫码界面图片配置
	 */
	var uiImageConfig: Any? = null,
	/**
	 * 主扫码界面布局配置
	 */
	var uiLayoutConfig: ScanUiLayoutConfig? = null,
	/**
	 * 主扫码界面可见性配置
	 */
	var uiVisibilityConfig: ScanUiVisibilityConfig? = null,
	/**
	 * 多码选择圈样式
	 */
	var multiCodeMarkerStyle: ScanMultiCodeMarkerStyle? = null,
	/**
	 * 是否显示操作胶囊背景
	 */
	var showActionCapsuleBackground: Boolean? = null,
	/**
	 * 是否启用扫码成功提示音
	 */
	var beepOnScan: Boolean? = null,
	/**
	 * 是否启用扫码成功震动反馈
	 */
	var vibrateOnScan: Boolean? = null,
	/**
	 * 独立悬浮窗配置
	 */
	var overlayConfig: OverlayConfig? = null,
	/**
	 * 权限说明配置
	 */
	var permissionRationale: PermissionRationale? = null,
	/**
	 * 单帧识别回调
	 */
	var onResult: ((ScanFrameResult) -> Unit)? = null
) : ScanActionOptions(scannerId, onError, onOverlayEvent, success, fail, complete)
