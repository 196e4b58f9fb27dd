/*
 * The start, doing the Android host's part under Robolectric: `mvn -q test -Dtest=StartApp`,
 * optionally with `-Dlink=<deep link>`. It runs the provider stand-in with
 * stubs/sample-subscription.txt on port 8443 (`-Dport=…`), launches MainActivity (with the link as
 * its intent's data), waits until the screen settles, prints its texts and writes target/screen.png.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import subsprovider.SubsProvider

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : ScreenTest() {
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun start() {
        val userInfo = "upload=1073741824; download=3221225472; total=10737418240; expire=1893456000"
        SubsProvider(File("stubs/sample-subscription.txt").readText(), userInfo, System.getProperty("port", "8443").toInt()).use {
            launch(System.getProperty("link")).use { scenario ->
                var texts = emptyList<String>()
                var unchanged = 0
                for (i in 1..100) {
                    compose.waitForIdle()
                    val now = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                    unchanged = if (now == texts) unchanged + 1 else 0
                    texts = now
                    if (unchanged == 10) break
                    Thread.sleep(100)
                }
                texts.forEach(::println)
                scenario.onActivity { activity ->
                    val root = activity.window.decorView.rootView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
