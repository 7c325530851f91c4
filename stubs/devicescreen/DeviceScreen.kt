// Stand-in for an Android device's screen (no device or emulator can be had here): it shows what an
// activity gave setContent. An ImageComposeScene composes and renders the content on the calling
// thread (the main-looper thread under Robolectric); a plain JFrame paints its frames, and mouse
// presses and drags (as a finger's), wheel turns and typed keys go back to the scene on that same
// thread. With no display it writes a PNG of the first screen instead.
package devicescreen

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skiko.toBufferedImage

@OptIn(InternalComposeUiApi::class)
object DeviceScreen {
    const val WIDTH = 412
    const val HEIGHT = 860

    /**
     * Shows [content] in a window until it is closed, calling [pump] (the app's pending main-thread
     * work) between frames. Without a DISPLAY it pumps for [settleMillis], writes the frame to [png]
     * and returns.
     */
    fun run(content: @Composable () -> Unit, png: File, settleMillis: Long = 3000, pump: () -> Unit) {
        val display = !System.getenv("DISPLAY").isNullOrEmpty()
        System.setProperty("java.awt.headless", (!display).toString())
        val scene = ImageComposeScene(WIDTH, HEIGHT, Density(1f), content = content)
        try {
            if (!display) {
                val end = System.currentTimeMillis() + settleMillis
                while (System.currentTimeMillis() < end) {
                    pump()
                    scene.render(System.nanoTime())
                    Thread.sleep(50)
                }
                png.writeBytes(scene.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes)
                println("No display: wrote the first screen to $png")
                return
            }
            val events = ConcurrentLinkedQueue<() -> Unit>()
            val frame = AtomicReference<BufferedImage?>()
            val panel = object : JPanel() {
                override fun paintComponent(g: Graphics) {
                    super.paintComponent(g)
                    frame.get()?.let { g.drawImage(it, 0, 0, null) }
                }
            }
            panel.preferredSize = Dimension(WIDTH, HEIGHT)
            panel.isFocusable = true
            val mouse = object : MouseAdapter() {
                // A finger on a touch screen: presses, drags and lifts; the wheel scrolls as a mouse's.
                fun send(e: MouseEvent, kind: PointerEventType, down: Boolean, delta: Offset = Offset.Zero) = events.add {
                    scene.sendPointerEvent(
                        kind, Offset(e.x.toFloat(), e.y.toFloat()), scrollDelta = delta,
                        type = if (kind == PointerEventType.Scroll) PointerType.Mouse else PointerType.Touch,
                        buttons = PointerButtons(isPrimaryPressed = down), nativeEvent = e,
                        button = if (kind == PointerEventType.Press || kind == PointerEventType.Release) PointerButton.Primary else null
                    )
                }
                override fun mousePressed(e: MouseEvent) { panel.requestFocusInWindow(); send(e, PointerEventType.Press, true) }
                override fun mouseReleased(e: MouseEvent) { send(e, PointerEventType.Release, false) }
                override fun mouseDragged(e: MouseEvent) { send(e, PointerEventType.Move, true) }
                override fun mouseWheelMoved(e: MouseWheelEvent) {
                    send(e, PointerEventType.Scroll, false, Offset(0f, e.preciseWheelRotation.toFloat()))
                }
            }
            panel.addMouseListener(mouse)
            panel.addMouseMotionListener(mouse)
            panel.addMouseWheelListener(mouse)
            panel.addKeyListener(object : KeyAdapter() {
                fun send(e: KeyEvent, type: KeyEventType) = events.add {
                    scene.sendKeyEvent(
                        androidx.compose.ui.input.key.KeyEvent(
                            Key(e.keyCode, e.keyLocation), type, e.keyChar.code,
                            e.isControlDown, e.isMetaDown, e.isAltDown, e.isShiftDown, e
                        )
                    )
                }
                override fun keyPressed(e: KeyEvent) { send(e, KeyEventType.KeyDown) }
                override fun keyReleased(e: KeyEvent) { send(e, KeyEventType.KeyUp) }
                override fun keyTyped(e: KeyEvent) { send(e, KeyEventType.Unknown) }
            })
            val window = JFrame("Load Market")
            SwingUtilities.invokeAndWait {
                window.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                window.contentPane.add(panel)
                window.pack()
                window.isVisible = true
                panel.requestFocusInWindow()
            }
            while (window.isDisplayable) {
                while (true) events.poll()?.invoke() ?: break
                pump()
                frame.set(Bitmap.makeFromImage(scene.render(System.nanoTime())).toBufferedImage())
                panel.repaint()
                Thread.sleep(30)
            }
        } finally {
            scene.close()
        }
    }
}
