package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Every option is nullable and starts as null, so null always means the caller left it unset. The
 * fallback value is chosen by whichever code reads these options, not by this class.
 */
open class ScanOptionsJSONObject : UTSJSONObject() {
    /**
     * 可选的业务标记。
     *
     * 调用方如果在同一页面或同一模块里管理多个扫码入口，
     * 可以通过该字段给不同入口打标，便于在 `onResult` 回调里区分结果来源。
     */
    open var scannerId: String? = null
    /**
     * 允许识别的码格式数组。
     *
     * 常见用途是把识别范围收敛到二维码、条形码或指定垂类码，
     * 从而减少误识别并提升识别速度。
     *
     * 例如：只扫二维码时可以传 ["qr"]，
     * 例如：只识别 EAN 与 Code128 时可以传 ["ean13", "code128"]。
     */
    open var formats: UTSArray<String>? = null
    /**
     * 页面顶部文案。
     *
     * 该字段会显示在扫码界面的顶部提示区域，适合放置
     * “对准二维码”“请扫描订单码”之类的简短引导文案。
     */
    open var tipText: String? = null
    /**
     * 是允许从相册选图识别。
     *
     * 传 true 时，扫码页右上角显示“相册”入口，
     * 用户可以直接从系统相册选择二维码图片进行识别。
     */
    open var enableAlbum: Boolean? = null
    /**
     * 扫到码后是否播放提示音。
     *
     * 传 true 时，识别成功后会触发一次提示音，
     * 适合希望给用户明确反馈的业务场景。
     */
    open var beepOnScan: Boolean? = null
    /**
     * 扫到码后是否触发震动反馈。
     *
     * 传 true 时，识别成功后会尝试让设备短暂震动，
     * 适合门禁、核销、工位扫码等需要触觉反馈的场景。
     */
    open var vibrateOnScan: Boolean? = null
    /**
     * 扫到结果后是否保存当前帧截图 base64。
     *
     * 传 true 时，`onResult` / `success` 返回的 `ScanResultJSONObject.screenshotBase64`
     * 会尽力填充当前帧裁剪截图，便于复核、留存或后端校验。
     */
    open var captureOnSuccess: Boolean? = null
    /**
     * 是否开启连续扫码模式。
     *
     * 传 true 时，识别成功后不会立即退出扫码页，
     * 调用方通常会在回调中决定什么时候调用 `stop()`，
     * 适合批量扫描、连续核对等场景。
     */
    open var continuous: Boolean? = null
    /**
     * 连续扫码模式下，相邻两次“有效回调”的最小间隔（毫秒）。
     *
     * 仅在 `continuous=true` 时生效。
     * 用于避免同一批结果在 1 秒多次触发回调。
     */
    open var continuousIntervalMs: Number? = null
    /**
     * 是否显示连续扫码开关。
     *
     * 传 true 时，扫码页会额外显示一个"连续扫码"开关按钮，
     * 用户可以在 UI 上手动切换是否继续扫码。
     * 开关的初始状态与 `continuous` 参数一致。
     */
    open var showContinuousToggle: Boolean? = null
    /**
     * 是否开启“近码锁定”（近距离超大码锁定）。
     *
     * 传 true 后，若连续识别到同一个近码结果，
     * 系统会在小范围目标锁定（超大码 + 光圈）后自动触发回调并退出扫码界面。
     * 若是微信小程序，则会显示超大码的码区域占满屏幕。
     */
    open var nearFocusLock: Boolean? = null
    /**
     * 是否在扫码过程中显示手电筒按钮。
     *
     * 设为 false 时会隐藏扫码页手电按钮，避免用户手动开启闪光灯。
     */
    open var enableTorch: Boolean? = null
    /**
     * 是否显示扫码框。
     *
     * 关闭后仍会进行识别，只是隐藏视觉上的扫码框与扫描线。
     */
    open var showScanFrame: Boolean? = null
    /**
     * 是否显示扫码框遮罩。
     *
     * 关闭后仍会进行识别，只是隐藏扫码框外的遮罩效果。
     */
    open var showMaskOverlay: Boolean? = null
    /**
     * 扫码线颜色（HEX 字符串，例如 `#FF0000`）。
     *
     * 仅影响扫码框中的扫描线颜色。
     */
    open var scanLineColor: String? = null
    /**
     * 识别输入缩放因子（0~1）。
     *
     * 值越小，送入识别器的输入越小，通常会更快；值越大，保留细节更多但更慢。
     */
    open var zoomRatio: Number? = null
    /**
     * 最小候选条码宽度（像素，基于 zoom 后结果相对原图的估算值）。
     *
     * 仅在一维码路径生效，用于在进入解码前快速过滤过窄碎片。
     */
    open var minBarcodeLength: Number? = null
    /**
     * 是否启用自动缩放。
     *
     * 传 true 时，会按设备性能动态下探缩放因子以提升速度；
     * 传 false 时，仅使用调用方传入的 `zoomRatio`，不会被自动下调。
     */
    open var autoZoom: Boolean? = null
    /**
     * 是否返回全部识别结果。
     */
    open var returnAllResults: Boolean? = null
    /**
     * 多码区域标注样式，支持：`corner`（四角框）/`full`（整体虚线框）/`rect`（矩形框覆盖区域）。
     */
    open var multiCodeMarkerStyle: ScanMultiCodeMarkerStyle? = null
    /**
     * 扫码页各控件（关闭、相册、连续扫码、手电筒、提示）的布局偏移配置。
     */
    open var uiLayoutConfig: ScanUiLayoutConfig? = null
    /**
     * 当 `false` 则不识别多个码。
     */
    open var enableMultiCodeSelection: Boolean? = null

    /**
     * This class does no validation on the UI config objects. A partly filled config keeps null in
     * every member it omits.
     */
    open var uiTextConfig: ScanUiTextConfig? = null

    /**
     * Unlike the neighbouring UI configs, this is typed Any?. Whatever value the caller passes is
     * accepted on assignment with no shape or type check at this layer.
     */
    open var uiImageConfig: Any? = null

    open var uiVisibilityConfig: ScanUiVisibilityConfig? = null

    /**
     * Typed Number?, so both whole and fractional values are accepted. No range, sign or zero
     * check happens here.
     */
    open var multiCodeDetectionWaitMs: Number? = null

    open var permissionRationale: PermissionRationale? = null

    open var scanFrameStyle: ScanFrameStyle? = null
    /**
     * 是否在操作胶囊上显示白色背景，传 `false` 可去掉背景。
     */
    open var showActionCapsuleBackground: Boolean? = null

    /**
     * This is an object-typed option like the configs above. Null and an empty object are
     * different values to the code that reads them.
     */
    open var overlayConfig: OverlayConfig? = null

    /**
     * This is a tri-state flag like the other Boolean? options. Null is separate from false, and
     * the reader decides what an unset value means.
     */
    open var enableDiagnostics: Boolean? = null
    /**
     * 识别成功回调（推荐）。
     *
     * 当扫码识别成功时触发，回调参数统一为 `ScanResultJSONObject`。
     */
    open var onResult: UTSCallback? = null
    /**
     * 扫码过程中的非致命日志回调（可选）。
     *
     * 用于透出诊断信息（如 CameraX 绑定异常、识别器初始化异常等），
     * 不会直接中断扫码流程，适合做线上问题采集。
     */
    open var onError: UTSCallback? = null
    /**
     * 悬浮控件状态监听回调（可选）。
     *
     * 当以下状态变化时触发：
     * - 扫码框是否成功弹出/隐藏
     * - 相机是否成功初始化
     * - 系统相册打开结果（含来源、有效性、已选择/已取消、失败）
     * - 摄像头组件状态（激活/未激活／已授权/未授权）
     *
     * 事件负载结构固定包含：
     * - `key`：状态键（如 `scanFrame`、`cameraInit`、`openAlbum`、`openAlbumResult`、`cameraComponent`）
     * - `status`：`success`/`error`
     * - `next`：当前后续状态提示（如是否仍在运行、是否可继续操作）
     * - `message`：文本说明
     * - `context`：扩展上下文 JSON（如 error、cancelled、selectedType、ActiveState、AuthorizedState 等）
     */
    open var onOverlayEvent: UTSCallback? = null
    /**
     * 成功回调（Promise `scan(...)` 场景使用）。
     *
     * 建议参数类型：`ScanResultJSONObject | any`。
     *
     * 单码时：`ScanResultJSONObject` 是包含码值、格式和安全区域下四角点坐标对象的 JSON 对象。
     *
     * 多码时：返回的是 `ScanResultItemJSONObject[]`（一个 JSON 对象数组）。
     */
    open var success: UTSCallback? = null
    /**
     * 失败或取消回调（Promise `scan(...)` 场景使用）。
     *
     * 常见触发时机：权限拒绝、用户手动关闭扫码页、相册取消、底层识别异常。
     * 返回信息中建议包含可读错误文本，便于页面直接展示或埋点统计。
     */
    open var fail: UTSCallback? = null
    /**
     * 完成回调（Promise `scan(...)` 场景使用，可选）。
     *
     * 无论扫码成功还是失败都会触发，适合做统一收尾逻辑，
     * 例如关闭 loading、释放页面状态、恢复按钮交互。
     */
    open var complete: UTSCallback? = null
}
