/*
 * Runs a full-screen barcode scanner that shows the back camera through CameraX, decodes frames as
 * they arrive, and can also decode an image picked from the gallery. The activity is its own
 * LifecycleOwner: the lifecycle callbacks push states into lifecycleRegistry, and
 * startCameraPreview binds the preview and frame analysis to that registry. onResume rebuilds the
 * view tree and restarts the camera unless a picked image is being shown, while onPause, onStop
 * and onDestroy stop or release it. Decoded centers are moved onto the preview and drawn as
 * pulsing dots. The chosen code goes to the success callback from getScanCodeOptions(): after 350
 * ms for a single camera code, at once for a single gallery code, or when the user taps a dot.
 */
package uts.sdk.modules.limeScancode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import uts.sdk.modules.limeScanCode.R

class LimeScanCameraActivity : Activity, LifecycleOwner {
  private var imagePreviewContainer: RelativeLayout? = null
  private var imagePreviewView: ImageView? = null
  private var cameraPreviewContainer: RelativeLayout? = null
  var cameraPreviewView: PreviewView? = null
  private var resultMarkerContainer: RelativeLayout? = null
  private var cameraProvider: ProcessCameraProvider? = null
  private var cameraInstance: Camera? = null
  private var cameraPreview: Preview? = null
  /**
   * True only from a successful bind in startCameraPreview until stopCameraPreview sets it back.
   * While it is false, frame decoding and the torch do nothing, and the gallery path clears it
   * before showing the picked image.
   */
  private var isCameraActive : Boolean = false
  private var imageAnalyzer: ImageAnalysis? = null
  private var cameraAnalysisExecutor: ExecutorService? = null
  /**
   * Lets one decode run at a time. It is set when a frame goes to the decoder and cleared only
   * when a decode finds nothing, fails, or startCameraPreview binds the camera again, so after a
   * hit no further frame is decoded until a restart.
   */
  var isDecodingInProgress : Boolean = false
  /**
   * Follows the last state toggleFlashlight accepted; stopCameraPreview turns the torch off while
   * the camera is still active, so a restarted camera begins with it off.
   */
  private var isFlashlightEnabled: Boolean = false
  private var vibratorService: Vibrator? = null
  private var torchButton: ButtonView? = null
  // 记录是否已选择图片（相册内取消时恢复相机）
  var hasImageSelected : Boolean = false
  /**
   * A non-null value keeps onResume from restarting the camera over the picked image; only the
   * scan button sets it back to null.
   */
  private var selectedImageUri: Uri? = null
  /**
   * Marker containers added by displayScanResultMarkers; clearResultMarkers detaches each of them
   * from resultMarkerContainer.
   */
  private var scanResultMarkers: UTSArray<RelativeLayout> = UTSArray()
  /**
   * Pixel size of the preview area, written by the layout listener in initializeUIComponents and
   * returned by the analyzer's getDefaultTargetResolution.
   */
  var previewAreaWidth  : Number = 0
  var previewAreaHeight  : Number = 0
  private var scanAudioPlayer: MediaPlayer? = null
  private var temporaryScanResults: UTSArray<String> = UTSArray()
  /**
   * Application context from UTSAndroid, used instead of the activity for views, resources, the
   * camera provider and the main executor.
   */
  private lateinit var appContext: Context

  // 释放音频资源
  private fun releaseAudioResources() {
      // Called from onPause and onDestroy; nulling the player makes the next playSuccessSound
      // build and prepare a new one.
      try {
          if (scanAudioPlayer != null) {
              scanAudioPlayer!!.release()
              scanAudioPlayer = null
          }
      } catch (e: Throwable) {
      }
  }

  // 播放扫码成功提示音
  private fun playSuccessSound() {
      // 播放完成监听器
      class AudioCompletionListener : MediaPlayer.OnCompletionListener {
          override fun onCompletion(mp: MediaPlayer) {
          }
      }
      // The player is created and prepared once, then reused for every later sound until
      // releaseAudioResources drops it.
      try {
          // 确保播放器已初始化
          if (scanAudioPlayer == null) {
              scanAudioPlayer = MediaPlayer()
              // 设置音频属性为提示音
              scanAudioPlayer!!.setAudioAttributes(
                  AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                      .build()
              )
              // 加载res/raw目录下的音频文件
              var resources = appContext.getResources()
              // A raw resource is read through a file descriptor plus the offset and length of its
              // bytes; the descriptor is closed once setDataSource has taken it.
              var afd: AssetFileDescriptor = resources.openRawResourceFd(R.raw.scan_audio)
              scanAudioPlayer!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
              afd.close()
              // 设置播放完成监听器
              scanAudioPlayer!!.setOnCompletionListener(AudioCompletionListener())
              // prepare() runs synchronously here, so start() below can be called right away.
              scanAudioPlayer!!.prepare()
          }
          
          // 如果正在播放，则重新播放
          if (scanAudioPlayer!!.isPlaying()) {
              // A second hit during playback rewinds instead of being ignored; a player that has
              // finished restarts from the beginning on start().
              scanAudioPlayer!!.seekTo(0)
          }
          scanAudioPlayer!!.start()
      } catch (e: Throwable) {
          console.log("playSuccessSound error", e)
      }
  }

    constructor() : super() {
        // getAppContext() must return a context when the activity is instantiated, or the !!
        // throws before onCreate.
        this.appContext = UTSAndroid.getAppContext()!!
        //获取震动服务
        vibratorService = appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        lifecycleRegistry = LifecycleRegistry(this)
        // getLifecycle can answer before onCreate runs; onCreate then replaces this registry with
        // a new one in the same CREATED state.
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
    }

//重写LifecycleOwner的getLifecycle()接口
  private lateinit var lifecycleRegistry: LifecycleRegistry
  
  override fun getLifecycle(): Lifecycle {
      return lifecycleRegistry
  }

//重写onCreate方法
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 首先初始化生命周期注册表
    lifecycleRegistry = LifecycleRegistry(this)
    lifecycleRegistry.markState(Lifecycle.State.CREATED)
    // hideSystemUI calls requestWindowFeature, which Android only allows before content is set;
    // setContentView comes later, from initializeUIComponents by way of onResume.
    this.hideSystemUI()
  }

//点击关闭按钮执行的方法
  fun closeScanner() {
      // 停止相机预览并释放资源
      stopCameraPreview()
      clearResultMarkers() // 2. 清除所有扫码结果标记（圆点）
      rootContainerView = null // 3. 清空根视图引用（释放布局资源）
      // finish() leads to onDestroy, which releases the camera and audio and restores the status
      // bar.
      finish()
  }

//在相册选择二维码后调用该方法
  fun clearImagePreview() {
    // 清除所有结果标记数组
    clearResultMarkers()
    
    // 清除之前的图片预览状态
    if (!this.isCameraActive) {
      // 清除ImageView的图片引用
      this.imagePreviewView!!.setImageDrawable(null)
    }
  }

  // 界面不存在时先创建界面，再启动相机预览
  fun initializeCamera() {
    // The view tree is rebuilt whenever cameraPreviewView is null, which is always so after
    // releaseCameraResources. Because onResume relies on this, each camera resume recreates every
    // view and calls setContentView again.
    if (rootContainerView == null || this.cameraPreviewView == null) {
      rootContainerView = null
      initializeUIComponents()
    }
    startCameraPreview()
  }

  //执行停止相机预览的方法
  fun stopCameraPreview() {
    try {
        // The torch goes off first because toggleFlashlight returns early once isCameraActive is
        // false, which the last step of this method sets.
        toggleFlashlight(false)
        // Each teardown step has its own try, so a failing analyzer or executor does not keep the
        // camera from being unbound.
        try {
            this.imageAnalyzer?.clearAnalyzer()
        } catch (e: Throwable) {
        }
        try {
            cameraAnalysisExecutor?.shutdown()
        } catch (e: Throwable) {
        }
        cameraProvider?.unbindAll()
        this.cameraPreview?.setSurfaceProvider(null)
        // The camera, provider and analyzer fields stay set; only releaseCameraResources nulls
        // them, so toggleFlashlight relies on this flag to see the stop.
        isCameraActive = false
    } catch (e: Throwable) {
        console.error("stopCameraPreview error", e)
    }
  }

  //执行启动相机预览的方法
  private fun startCameraPreview() {
    // --- 防护：如果 Activity 已被销毁，直接返回 ---
    if (this.isDestroyed()) {
        return
    }
      // 先停止之前的预览并清除标记
      this.stopCameraPreview()
      // A running camera is torn down first, so each start makes a new analyzer and executor; this
      // also removes the dots of the last result.
      this.clearResultMarkers()
      //获取相机服务实例
      val cameraProviderFuture = ProcessCameraProvider.getInstance(this.appContext)  
      // Requires initializeUIComponents to have run. The container is made visible again because
      // the gallery path sets it to GONE.
      val previewContainer = this.cameraPreviewContainer!!
      // 确保预览容器可见
      previewContainer.setVisibility(View.VISIBLE)
      // Binding happens on the main executor once the provider future completes; until then
      // isCameraActive stays false from the stop above, so no frame is decoded.
      cameraProviderFuture.addListener(Runnable {
            // 在异步回调中再次检查，防止在 Future 执行时 Activity 已被销毁
            if (this.isDestroyed()) {
                return@Runnable
              }
            try {
            val provider = cameraProviderFuture.get()
            // 确保PreviewView已初始化
            val previewView = this.cameraPreviewView!!
            val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.getSurfaceProvider())
            //图像分析的方法开始工作
            this.imageAnalyzer = ImageAnalysis.Builder().setTargetResolution(Size(800, 800))
              .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
              .build()
            // KEEP_ONLY_LATEST drops frames that arrive while analyze is busy, and the single
            // thread handles one frame at a time. A new executor is needed because
            // stopCameraPreview shut the previous one down.
            this.cameraAnalysisExecutor = Executors.newSingleThreadExecutor()
           this.imageAnalyzer!!.setAnalyzer(this.cameraAnalysisExecutor!!, object : ImageAnalysis.Analyzer {
              override fun analyze(image: ImageProxy) {
                  this@LimeScanCameraActivity.processBarcodeFromImage(image)
              }

              // Returns the preview area size recorded by the layout listener, which is 0 by 0
              // until a layout has happened.
              override fun getDefaultTargetResolution(): Size {
                  return Size(this@LimeScanCameraActivity.previewAreaWidth.toInt(),this@LimeScanCameraActivity.previewAreaHeight.toInt())
              }
            })
            //绑定相机
            this.cameraInstance = provider.bindToLifecycle(this, cameraSelector, preview,imageAnalyzer!!)
            this.cameraPreview = preview
            this.cameraProvider = provider
            // Decoding is re-enabled only after a successful bind; if binding throws,
            // isCameraActive stays false.
            this.isDecodingInProgress = false
            this.isCameraActive = true
           } catch(e: Throwable) { console.error("Camera initialization failed", e) }
        }, ContextCompat.getMainExecutor(this.appContext))
  }
  
  //清除之前的标记，包括所有的RelativeLayout容器
  fun clearResultMarkers() {
    // Removes each stored container from the marker layer; with no layer yet, the ?. call skips
    // the removal.
    var index: Number = 0
    while (index < this.scanResultMarkers.length) {
      this.resultMarkerContainer?.removeView(this.scanResultMarkers[index])
      index++
    }
  }

  //执行在图片或识别成功的物体上加入识别点
  fun displayScanResultMarkers(scanResult: LimeScanCodePhotoResult) {
      // 参数准备：圆点尺寸和颜色
      val circleSize = 100  
      val circleColor = "#21d429"  // 圆点颜色
      // Half of circleSize. The margins below move the container up and left by this amount from
      // the bound center, e.g. center (300, 500) gives leftMargin 250 and topMargin 450.
      val baseCoordinateOffset = 50  // 坐标偏移量
      val animationDuration = 600L  // 动画时长（ms）
      var markerIndex: Number = 0
      while (markerIndex < scanResult.bounds.length) {
          val qrCodeBound = scanResult.bounds[markerIndex]
  
          // 标记容器的布局参数
          val markerContainerParams = LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
          ).apply {
              topMargin = (qrCodeBound.centerY - baseCoordinateOffset).toInt()
              leftMargin = (qrCodeBound.centerX - baseCoordinateOffset).toInt()
          }
  
          // 初始化标记容器
          val markerContainer = RelativeLayout(this.appContext).apply {
              layoutParams = markerContainerParams
          }
          // 提前获取对应该标记的的二维码文本和类型避免圆点异步的错乱
          val scanTextOutput = scanResult.text[markerIndex]
          val scanTypeOutput = scanResult.scanType[markerIndex]
          // 配置圆点样式，并设置点击事件（核心功能）
          val qrCodeMarker = DotView(appContext)
          // A tap sends this dot's own text and type to the success callback and closes the
          // scanner, so when several codes are shown the user picks one.
          qrCodeMarker.setSize(circleSize, circleSize) // 对应 circle-size
              .setCornerRadius(circleSize)
              .setBackgroundColor(circleColor) // 背景色
              .setBorder(12, "#ffffff", false) // 边框：12 白色
              .setOnClick { _: MotionEvent ->
                // 必须 try-catch，避免异常向上冒泡导致整个列表崩溃
                try {
                  // 向回调发送二维码信息
                  getScanCodeOptions()?.success?.invoke(LimeScanCodeSuccess(scanTextOutput,scanTypeOutput))
                  // 关闭扫码页面（主动退出）
                  closeScanner()
                } catch(e: Throwable) {
                   console.error("Marker click handler error", e)
                }
              }
          
          // 创建并配置动画
          val nativeQrCodeMarker = qrCodeMarker.getNativeView()
          // Scales the dot between full and 70% size around the point at 70% of its width and
          // height, 600 ms each way, repeating until the view is removed.
          val pulseAnimation = ScaleAnimation(
            1.0f, 0.7f, // X轴初始/结束缩放值
            1.0f, 0.7f, // Y轴初始/结束缩放值
            Animation.RELATIVE_TO_SELF, 0.7f, // 缩放中心X（0.7f=70%位置）
            Animation.RELATIVE_TO_SELF, 0.7f  // 缩放中心Y（0.7f=70%位置）
          ).apply {
            duration = animationDuration
            repeatMode = Animation.REVERSE // 反向重复（放大→缩小→放大）
            repeatCount = Animation.INFINITE // 无限循环
          }
          //将动画应用于圆点上
          nativeQrCodeMarker.startAnimation(pulseAnimation)
          // 组装标记容器
          markerContainer.addView(nativeQrCodeMarker)
          // Recorded so clearResultMarkers can detach it on restart or close.
          scanResultMarkers.push(markerContainer)
          //将标记添加至识别后可疑标记展示层
          this.resultMarkerContainer!!.addView(markerContainer) 
          markerIndex++
      }
  }
//实时相机扫码不截定格画面
  fun processBarcodeFromImage(imageProxy: ImageProxy) {
    val frameBuffer = imageProxy.image 
    //如果不满足扫码条件(frameBuffer为空且处于镜头不显示的状态下就跳过扫码)
    if (this.isDecodingInProgress || frameBuffer == null || !this.isCameraActive) {
      // Frames that are not decoded are closed at once so CameraX can deliver the next one.
      imageProxy.close()
      return
    }
    // Set before the asynchronous decode so frames arriving before its result are skipped.
    this.isDecodingInProgress = true
     val sourceFrameWidth = frameBuffer.width
    val sourceFrameHeight = frameBuffer.height
    val yuvPlanes = frameBuffer.planes
    // 处理Y平面
    val yByteBuffer = copyImagePlane(yuvPlanes[0])
    val uByteBuffer = copyImagePlane(yuvPlanes[1])
    val vByteBuffer = copyImagePlane(yuvPlanes[2])
    val yRowStride = yuvPlanes[0].rowStride
    val uvRowStride = yuvPlanes[1].rowStride
    val uvPixelStride = yuvPlanes[1].pixelStride
    val nv21ByteArray = yuv420888ToNv21(yByteBuffer, uByteBuffer, vByteBuffer, sourceFrameWidth, sourceFrameHeight, yRowStride, uvRowStride, uvPixelStride)
    BarcodeScannerUtil.decodeFromByteArray(nv21ByteArray,sourceFrameWidth,sourceFrameHeight, 0).then(fun(res: LimeScanCodePhotoResult?) {
        if (res != null) {
             // 反向矩阵 + 点变换
            var correctionMat = getCorrectionMatrix(imageProxy, this.cameraPreviewView!!)
            if (res.text.length > 0) {
              // 遍历 bounds，修改坐标值
              var i: Number = 0
              while (i < res.bounds.length) {
                  var bound = res.bounds[i]
                  var pts = floatArrayOf(bound.centerX.toFloat(), bound.centerY.toFloat())
                  correctionMat.mapPoints(pts)
                  bound.centerX = pts[0]
                  bound.centerY = pts[1]
                  i++
              }
              //确保有二维码的情况下才会发出震动和声音
              if (res.text.length > 0) {
                //震动反馈
                this.provideFeedback()
              }
              // The camera stops on every hit, leaving the dots on screen. With several codes the
              // user must tap one; with one, the callback and close follow after 350 ms.
              displayScanResultMarkers(res)
              stopCameraPreview()
              if (numberEquals(res.text.length, 1)) {
                // 扫码的仅有只有一个的情况直接回调给ts层，并关闭
                setTimeout(fun(){
                  getScanCodeOptions()?.success?.invoke(LimeScanCodeSuccess(res.text[0], res.scanType[0])) 
                  closeScanner()
                  }, 350)
              }
            } else {
              // 未识别到二维码，允许继续解码
              this.isDecodingInProgress = false
            }
        }
    }).`catch`(fun() {
        // A failed decode re-enables decoding so the next frame is tried.
        this.isDecodingInProgress = false
    })
    imageProxy.close() // 必须关闭，否则无新帧
  }

  fun toggleFlashlight(shouldEnable: Boolean) {
    // Called by the torch button and by stopCameraPreview. enableTorch's result is not checked, so
    // the flag and icon follow the request.
    if (this.cameraInstance == null || !this.isCameraActive) {
      return
    } 
    this.isFlashlightEnabled = shouldEnable
    this.torchButton?.iconView?.setImageResource(if (shouldEnable) R.drawable.light_open else R.drawable.light_close)
    val cameraControl = cameraInstance!!.cameraControl
    cameraControl.enableTorch(shouldEnable)
  }

  fun provideFeedback() {
    // 播放提示音
    this.playSuccessSound()
    // 检查设备是否支持震动
    if (this.vibratorService != null) {
      // Vibrates for 40 ms, and only when the device reports a vibrator.
      if (this.vibratorService!!.hasVibrator()) this.vibratorService!!.vibrate(40L)
    }
  }

 //隐藏导航+状态
fun hideSystemUI() {
    this.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // 隐藏状态栏
	this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
}

 //显示导航+状态栏
fun showSystemUI() {
    // 显示状态栏
	this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
}

  // 处理从相册选择结果
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Any request code is accepted; a result counts only when it is OK and carries a URI.
    if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
        val imgUri = data.data!!
        // GONE hides the camera layer, which is stacked above the image preview, so the picked
        // image shows through.
        this.cameraPreviewContainer!!.setVisibility(View.GONE)
        // Set here because onActivityResult runs before onResume, so the camera is not restarted
        // over the picked image.
        this.selectedImageUri = imgUri
        // 重置标志，允许后续重新选择
        this.hasImageSelected = false
        //开始对图片解码
        BarcodeScannerUtil.decodeFromUri(this.selectedImageUri!!) { result -> 
            // Callback function executed after decoding
        
        // 1. 先清空相机模式，确保preview逻辑不再阻塞
            this.isCameraActive = false
        
        // 2. 清除所有结果标记及之前的图片预览
            this.clearImagePreview()
        
        // 3. 立即显示从URI加载的图片
            this.imagePreviewView!!.setImageURI(this.selectedImageUri)
          
          // Check if preview components are still available to prevent crashes if activity destroyed
           val previewView = this.cameraPreviewView
           val imageView = this.imagePreviewView
           // The decode callback can run after the views have been released; in that case it
           // returns without touching them. So it does when the picked file shows no picture.
           if (previewView == null || imageView == null || imageView.drawable == null) {
              console.log("LimeScanCameraActivity: Gallery result view may have been released")
              return@decodeFromUri
            }
           
           // 4. 生成相机到图片的坐标变换矩阵
           getCorrectionMatrixByImageView(imageView, previewView, 90)
           //震动反馈
           if (result.text.length > 0) {
              this.provideFeedback()
            }
     // 5. 遍历所有二维码结果，逐个处理坐标变换
            var i: Number = 0
            while (i < result.bounds.length) {
                val bound = result.bounds[i]
                // calcPoint takes the image view, the preview view and the decoded center, and its
                // x and y replace the center that the markers then use as margins.
                val bestPoints = calcPoint(imageView, previewView, bound.centerX, bound.centerY, 0)

                // 赋值给对象
                bound.centerX = bestPoints.x
                bound.centerY = bestPoints.y
                i++
          }
          
          // 6. 显示所有标记（在所有坐标变换后一次性显示）
          this.displayScanResultMarkers(result)
           
          // 7. 如果只有一个二维码，直接回调（与实时相机扫码保持一致）
          if (numberEquals(result.text.length, 1)) {
            // Unlike the camera path, a single code is reported and the scanner closed without
            // delay.
            getScanCodeOptions()?.success?.invoke(LimeScanCodeSuccess(result.text[0], result.scanType[0]))
            this.closeScanner()
          }

        }
    } else {
        // 用户在相册内取消或未选择图片，恢复实时扫码模式
        this.hasImageSelected = false
    }
  }

   // 重写各个生命周期方法以确保相机资源正确管理
   override fun onStart() {
    super.onStart()
    // 1. 首先标记 STARTED 状态
    this.lifecycleRegistry.markState(Lifecycle.State.STARTED)
  }

  override fun onResume() {
    super.onResume()
    // 2. 然后标记 RESUMED 状态
    this.lifecycleRegistry.markState(Lifecycle.State.RESUMED)
    console.log("LimeScanCameraActivity: Scanner resumed", this.hasImageSelected)
    // Restarts only when no picked image is held and no pick is pending. The release nulls
    // cameraPreviewView, so initializeCamera rebuilds the views before binding.
    if (this.selectedImageUri == null && !this.hasImageSelected) {
      console.log("LimeScanCameraActivity: Restarting camera")
      releaseCameraResources()
      this.stopCameraPreview()
      this.initializeCamera()
  }
  }

  override fun onStop() {
    try {
    // 3. 标记 CREATED 状态
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED)
    } catch (e: Throwable) {
      // 捕获任何可能的异常
    }
    
    // Stopping here and in onPause unbinds the camera whenever the activity leaves the foreground;
    // onResume binds it again.
    this.stopCameraPreview()
    super.onStop()
    console.log("LimeScanCameraActivity: Scanner paused")
  }
  override fun onPause() {
    super.onPause()
    // 在 onPause 中使用更简单的状态
    try {
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED)
    } catch (e: Throwable) {
      // 捕获任何可能的异常
    }
    console.log("LimeScanCameraActivity: Scanner paused")
    // The player is released on every pause and rebuilt by the next playSuccessSound.
    this.releaseAudioResources()
    this.stopCameraPreview()
  }

  /**
   * Tears down the analyzer, executor, binding and surface like stopCameraPreview, but leaves the
   * torch and isCameraActive alone. It then nulls every camera reference, including
   * cameraPreviewView, which makes initializeCamera build a new UI.
   */
  private fun releaseCameraResources() {
    try {
        this.imageAnalyzer?.clearAnalyzer()
    } catch (e: Throwable) {}
    
    try {
        this.cameraAnalysisExecutor?.shutdown()
    } catch (e: Throwable) {}
    
    try {
        this.cameraProvider?.unbindAll()
    } catch (e: Throwable) {}
    
    try {
        this.cameraPreview?.setSurfaceProvider(null)
    } catch (e: Throwable) {}
    
    try {
        this.cameraProvider = null
        this.cameraInstance = null
        this.cameraPreview = null
        this.imageAnalyzer = null
        this.cameraAnalysisExecutor = null
        this.cameraPreviewView = null
    } catch (e: Throwable) {
       console.error("Camera resource release error", e)
    }
  }

   override fun onDestroy() {
    // --- 1. 首先，标记 LifecycleRegistry 为终结状态 ---
    // 这会通知所有绑定的 CameraX 组件，此 LifecycleOwner 的生命周期已结束。
    try {
        // 检查 lifecycleRegistry 是否已初始化以避免异常
        if (::lifecycleRegistry.isInitialized) {
            this.lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
        }
    } catch (e: Throwable) {
        // 安全捕获
    }
    // --- 2. 立即停止相机并释放其自持有的资源 ---
    this.releaseCameraResources()
    // --- 3. 调用 super 的生命周期 ---
    super.onDestroy() // 让系统继续标准的销毁流程。
    // --- 4. 释放其他此类 Activity 特有的、非 CameraX 资源 ---
    this.releaseAudioResources()
    // --- 5. 恢复系统UI ---
    try {
        // Clears the full-screen flag that hideSystemUI set in onCreate.
        this.showSystemUI()
    } catch (e: Throwable) {
      // 捕获任何可能的异常
    }
    console.log("LimeScanCameraActivity: Scanner destroyed")
  }

  // 初始化UI组件（所有UI初始化代码都集中在这里）
  private fun initializeUIComponents() {
    // 第一层：根布局 RelativeLayout
  rootContainerView = RelativeLayout(this.appContext).apply {
    setBackgroundColor(Color.BLACK)
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    // 设置触摸拦截，防止触摸穿透底层
    setOnTouchListener( object : View.OnTouchListener {
      override fun onTouch(_view: View, _event: MotionEvent):Boolean {
        // 消费触摸事件，防止点击穿透到底层websection
        return true
      }
    })
  }
    // 创建垂直根容器（用于所有下层布局）
  val verticalContainer = LinearLayout(appContext).apply {
       orientation = LinearLayout.VERTICAL
       setBackgroundColor(Color.TRANSPARENT)
       layoutParams = LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT
       )
    }     
  // ----上半部分----
  val section1 = LinearLayout(appContext).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ).apply {
      // Weight 1 with height 0 makes this section take all the height left in the vertical
      // container.
      weight = 1f  // 占 1 份
      height = 0   // 配合 weight 使用
    }
  }
  val section1Bottom = RelativeLayout(appContext).apply {
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    // 监听布局尺寸变化
    // 记录父容器的尺寸
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        _v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        _oldLeft: Int, _oldTop: Int, _oldRight: Int, _oldBottom: Int
      ) {
        // Width and height in pixels from the new bounds, e.g. left 0 and right 1080 give a width
        // of 1080.
        this@LimeScanCameraActivity.previewAreaWidth = right - left
        this@LimeScanCameraActivity.previewAreaHeight = bottom - top
      }
    })
  }
  //  展示标记中心的layout
   val resultMarkerLayer = RelativeLayout(appContext).apply {
      layoutParams = RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ).also { markerParams ->
        // 初始位置
        markerParams.topMargin = 0
        markerParams.leftMargin = 0
      }
  }
  // Kept as the parent of every marker; markers are placed by margins from its top-left corner.
  this.resultMarkerContainer = resultMarkerLayer
  //  imageView预览图层容器
  val previewImageContainer = RelativeLayout(appContext).apply {
    layoutParams = RelativeLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.MATCH_PARENT
    )
   }
   this.imagePreviewView = ImageView(this.appContext).apply {
    // 设置缩放类型
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    // 设置布局参数
    layoutParams = LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT
     )
  }   
  previewImageContainer.addView(this.imagePreviewView!!)
  this.imagePreviewView!!.setImageDrawable(null)
   //  视频预览图层容器
  val cameraPreviewLayer = RelativeLayout(appContext).apply {
     layoutParams = RelativeLayout.LayoutParams(
       ViewGroup.LayoutParams.MATCH_PARENT,
       ViewGroup.LayoutParams.MATCH_PARENT
     )
  }   
    
  // 重要：设置PreviewView的比例模式，确保图像充满整个占位符区域
  this.cameraPreviewView = PreviewView(appContext).apply {
    // 设置为充满整个区域，可能会裁剪部分图像
    scaleType = PreviewView.ScaleType.FILL_CENTER
      layoutParams = LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT
       )
   }       
   cameraPreviewLayer.addView(this.cameraPreviewView!!)
   this.cameraPreviewContainer = cameraPreviewLayer
   this.imagePreviewContainer = previewImageContainer
   // The addView order is the drawing order: the image preview at the bottom, the camera layer
   // over it, the marker layer over both, and the scan line, added last, on top.
   section1Bottom.addView(previewImageContainer)
   section1Bottom.addView(cameraPreviewLayer)
   section1Bottom.addView(this.resultMarkerContainer!!)
  // ----下半部分：横向布局----
  val section2 =  LinearLayout(appContext).apply {
       orientation = LinearLayout.HORIZONTAL
       layoutParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
       ).also { params ->
         params.height = dp2px(100).toInt()
         // Pins the button bar to the bottom of the root, over the lower part of the preview area.
         params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
       }
    }
    // 导入相册按钮（默认显示）
    val albumBtn = ButtonView(appContext)
       .setIcon(R.drawable.photo)
       .setVisible(!isCameraOnlyMode()) // 默认显示，onlyCamera时隐藏
       .setOnClickListener { if (!isCameraOnlyMode()) { BarcodeScannerUtil.checkPermissions("photo").then(fun(allow: Boolean) {
         // The camera is stopped and the picker opened only when the photo permission is granted.
         // hasImageSelected marks the pending pick for onResume, and onActivityResult does not
         // check request code 1.
         if (allow) {
           stopCameraPreview()
           this.hasImageSelected = true
           val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
           startActivityForResult(pickIntent,1)
         }
       })} }
       .build()
    // 中间按钮：手电筒
    val torchBtn = ButtonView(appContext)
    // Kept so toggleFlashlight can swap its icon.
    this.torchButton = torchBtn
    val torchBtnView = torchBtn.setIcon(if (isFlashlightEnabled) R.drawable.light_open else R.drawable.light_close)
    .setWeight(1)
    .setIconSize(56)
    .setCircleColor("#00FFFFFF")
    .setOnClickListener {
      // 切换手电筒状态
      // The flag and the icon change only when the running camera takes the change.
      toggleFlashlight(!isFlashlightEnabled)
    }.build()
       // 右侧按钮：开始/恢复扫码
    val scanBtn = ButtonView(appContext)
       .setIcon(R.drawable.scan)
       .setOnClickListener {
         // A restart clears the markers and re-enables decoding through the new binding. The picked
         // image is dropped, so onResume restarts the camera again.
         selectedImageUri = null
         startCameraPreview()
     }
     .build()
      // 添加到功能区
     section2.addView(albumBtn)  // 左侧相册
     section2.addView(torchBtnView)      // 中间手电筒
     section2.addView(scanBtn)    // 右侧扫码
  // ----左上角关闭按钮----
  val topLeftContainer = RelativeLayout(this.appContext).apply {
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = dp2px(30).toInt()
      leftMargin = dp2px(16).toInt()
    }
  }
   // 创建关闭按钮
   val closeBtn = ImageView(this.appContext).apply {
     setImageResource(R.drawable.close)
     setColorFilter(Color.WHITE)
     layoutParams = LinearLayout.LayoutParams(
       LinearLayout.LayoutParams.WRAP_CONTENT,
       LinearLayout.LayoutParams.WRAP_CONTENT
     ).also { params ->
       params.width = dp2px(28).toInt()
       params.height = dp2px(28).toInt()
     }
     setPadding(0, 0, 0, 0)
     contentDescription = "close"
     // 设置点击事件关闭扫码页面
     setOnTouchListener( object : View.OnTouchListener {
       override fun onTouch(_view: View, _event: MotionEvent):Boolean {
         // Any touch event closes the scanner, including the first press; the listener does not
         // wait for the finger to lift.
         closeScanner()
         return true
       }
     })
  }
  topLeftContainer.addView(closeBtn)   
  // 创建扫描线
  val scannerLine = ImageView(this.appContext)
  section1Bottom.addOnLayoutChangeListener(createScanLineLayoutListener(scannerLine, section1Bottom))
  section1Bottom.addView(scannerLine)
     // ----组装视图结构----
  section1.addView(section1Bottom)
  verticalContainer.addView(section1)
  // The close button and the button bar are added after the preview column, so they are drawn
  // above it.
  rootContainerView!!.addView(verticalContainer)
  rootContainerView!!.addView(topLeftContainer)
  rootContainerView!!.addView(section2)
  setContentView(rootContainerView!!)
  }
}
