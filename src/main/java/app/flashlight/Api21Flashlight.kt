/*
 * Lights the back camera's torch through CameraX, with the class acting as its own lifecycle owner
 * so a preview use case can be bound to it. turnOn moves the lifecycle to CREATED and then STARTED
 * and asks for the process camera provider. When the provider's future completes on the main
 * executor, bindCamera binds a back-lens preview that streams into a 1x1 off-screen surface,
 * enables the torch and reports true through stateCallback. turnOff only switches the torch off on
 * the bound camera. release2 moves the lifecycle to DESTROYED, which ends the CameraX binding, and
 * shuts the executor down.
 */
package app.flashlight

import android.annotation.TargetApi
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Build
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.log.AppLogger
import com.blankj.utilcode.util.ScreenUtils
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Api21Flashlight(ctx: Context) : FlashlightController(ctx), LifecycleOwner {

    /** 是否正在开启中 */
    private val startedFlag by lazy { AtomicBoolean(false) }

    /** 生命周期 */
    private val lifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    /** 线程池 */
    private val executor by lazy {
        Executors.newSingleThreadExecutor()
    }

    /** 预览用的 SurfaceProvider */
    private val surfaceProvider by lazy {
        PreviewSurfaceProvider(context)
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private var torchOn = false
    private var camera: Camera? = null

    /**
     * Picks whichever CameraX ratio is nearest to the long side divided by the short side, and a
     * tie goes to 4:3. For example, 1080x2400 gives 2.222, which is 0.889 from 1.333 and 0.444
     * from 1.778, so the result is 16:9. 1536x2048 gives 1.333, so the result is 4:3.
     */
    private fun chooseAspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height).toDouble()
        if (abs(previewRatio - (4.0 / 3.0)) <= abs(previewRatio - (16.0 / 9.0))) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * 采集流程初始化
     */
    private fun bindCamera(provider: ProcessCameraProvider) {
        val ratio = chooseAspectRatio(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        val preview: Preview =
            Preview.Builder()
                .setTargetAspectRatio(ratio) // 宽高比
                .setTargetRotation(Surface.ROTATION_0) // 设置旋转角度
                .build()
        // Unbinding first means a repeated call replaces the earlier preview instead of binding a
        // second one to this lifecycle owner.
        provider.unbindAll()
        try {
            camera = provider.bindToLifecycle(this, cameraSelector, preview)
            // The preview gets a surface to stream into, and the torch is then requested on the
            // camera returned by the binding. torchOn is set as soon as the request is issued,
            // without waiting on the future that enableTorch returns.
            preview.setSurfaceProvider(surfaceProvider)
            camera?.cameraControl?.enableTorch(true)
            torchOn = true
            stateCallback?.invoke(true)
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    override fun isEnabled(): Boolean {
        return this.torchOn
    }

    override fun turnOn() {
        // Returns early while startedFlag is set.
        if (startedFlag.get()) return
        createLifecycle()
        val future = ProcessCameraProvider.getInstance(context)
        // The listener is posted to the main executor, so when turnOn runs on the main thread,
        // startLifecycle below has already moved the lifecycle to STARTED by the time binding
        // happens.
        future.addListener(Runnable {
            startedFlag.set(false)
            try {
                val provider = future.get()
                // Binds only when a back camera exists; otherwise nothing is bound, torchOn stays
                // unchanged and no callback fires.
                if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    bindCamera(provider = provider)
                }
            }catch (e:Throwable){
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(context))
        this.startLifecycle()
    }

    override fun release2() {
        destroyLifecycle()
    }

    override fun turnOff() {
        try {
            // With no bound camera the torch call is skipped through the null-safe chain, but
            // torchOn is still cleared and stateCallback still receives false.
            camera?.cameraControl?.enableTorch(false)
            torchOn = false
            stateCallback?.invoke(false)
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    private fun createLifecycle() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    private fun destroyLifecycle() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        try {
            executor.shutdown()
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    private fun startLifecycle() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    /**
     * 预览用的 SurfaceProvider
     */
    private class PreviewSurfaceProvider(private val context: Context) :
        Preview.SurfaceProvider {

        override fun onSurfaceRequested(request: SurfaceRequest) {
            AppLogger.debug("Api21Flashlight", "onSurfaceRequested.")
            // The texture is only a sink for preview frames; a 1x1 buffer lets the camera run
            // without anything being shown.
            val surfaceTexture = SurfaceTexture(11)
            surfaceTexture.setDefaultBufferSize(1, 1)
            val surface = Surface(surfaceTexture)
            // The consumer runs on the main executor once the camera no longer uses the surface,
            // and it releases both the Surface and its SurfaceTexture.
            request.provideSurface(surface, ContextCompat.getMainExecutor(context), Consumer {
                AppLogger.info("Api21Flashlight", "Safe to release surface.")
                try {
                    it.surface.release()
                    surfaceTexture.release()
                }catch (e:Throwable){
                    e.printStackTrace()
                }
            })
        }
    }
}
