/*
 * Connects a scan session to CameraX image analysis and passes each frame to session.analyzeFrame.
 * The first frame that arrives while the session is not dismissed also logs its requested size,
 * raw size and rotation, and sends them as an overlay event. The shared flag makes sure this
 * report happens only once.
 */
package uts.lizhaoscanpro.android

import android.graphics.Matrix
import android.util.Log
import android.util.Size

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import java.util.concurrent.atomic.AtomicBoolean

internal class FrameAnalyzer(
  private val session: ScanCaptureSession,
  private val frameInfoLogged: AtomicBoolean,
  private val requestedSize: Size,
  private val targetRotation: Int
) : ImageAnalysis.Analyzer {
  override fun getDefaultTargetResolution(): Size? = null

  /**
   * Analysis coordinates stay in the original image space, so the transform callback below needs
   * no handling.
   */
  override fun getTargetCoordinateSystem(): Int = ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL

  override fun updateTransform(matrix: Matrix?) {
  }

  override fun analyze(image: ImageProxy) {
    if (!session.dismissed && frameInfoLogged.compareAndSet(false, true)) {
      val text = "说明=Android分析帧尺寸,revision=android-analysis-axis-20260919,requested=${requestedSize.width}x${requestedSize.height},raw=${image.width}x${image.height},rotation=${image.imageInfo.rotationDegrees},targetRotation=$targetRotation"
      Log.d("ScanCaptureNative", text)
      session.emitOverlayEvent("androidAnalysisFrameInfo", text)
    }
    session.analyzeFrame(image)
  }
}
