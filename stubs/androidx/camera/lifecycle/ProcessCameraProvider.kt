// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): binds use cases to a
// LifecycleOwner on the stand-in camera of androidx.camera.core, which films the "camera.scene"
// picture; frames flow while the owner is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private var camera: StandInCamera? = null
    private var owner: LifecycleOwner? = null
    private val observer = LifecycleEventObserver { source, _ ->
        val state = source.lifecycle.currentState
        val current = camera ?: return@LifecycleEventObserver
        if (state == Lifecycle.State.DESTROYED) unbindAll()
        else if (state.isAtLeast(Lifecycle.State.STARTED)) current.start() else current.stop()
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to create use case group with destroyed lifecycle." }
        if (owner != null && owner !== lifecycleOwner) unbindAll()
        val current = camera ?: StandInCamera.open().also { camera = it }
        if (owner == null) {
            owner = lifecycleOwner
            lifecycleOwner.lifecycle.addObserver(observer)
        }
        useCases.forEach { useCase ->
            when (useCase) {
                is Preview -> if (useCase !in current.previews) current.previews.add(useCase)
                is ImageAnalysis -> if (useCase !in current.analyses) current.analyses.add(useCase)
                is ImageCapture -> if (useCase !in current.captures) current.captures.add(useCase.also { it.camera = current })
            }
        }
        current.refreshPreview()
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) current.start()
        return current
    }

    fun unbind(vararg useCases: UseCase) {
        val current = camera ?: return
        current.previews.removeAll(useCases.toSet())
        current.analyses.removeAll(useCases.toSet())
        useCases.filterIsInstance<ImageCapture>().forEach { it.camera = null; current.captures.remove(it) }
        if (current.previews.isEmpty() && current.analyses.isEmpty()) unbindAll()
    }

    fun unbindAll() {
        if (StandInCamera.current === camera) StandInCamera.current = null
        camera?.stop()
        camera?.previews?.clear()
        camera?.analyses?.clear()
        camera?.captures?.forEach { it.camera = null }
        camera?.captures?.clear()
        camera = null
        owner?.lifecycle?.removeObserver(observer)
        owner = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
