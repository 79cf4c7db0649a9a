package best.dia.bridge

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Кабинет GlucoSync: веб-приложение аккаунта в WebView и кнопка возврата к экрану Bridge.
 */
class CabinetActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val baseUrl = getSharedPreferences("diabest_bridge", MODE_PRIVATE)
      .getString("base_url", "https://glucosync.example").orEmpty().trim().ifBlank { "https://glucosync.example" }

    val btnBridge = Button(this).apply {
      text = "Bridge"
      // show_bridge keeps MainActivity open instead of sending a connected user back here.
      setOnClickListener {
        startActivity(Intent(this@CabinetActivity, MainActivity::class.java).putExtra("show_bridge", true))
      }
    }
    val webView = WebView(this).apply {
      settings.javaScriptEnabled = true
      webViewClient = WebViewClient()
      loadUrl("${baseUrl.trimEnd('/')}/app")
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(btnBridge, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    })
  }
}
