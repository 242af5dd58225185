/*
 * Shows a one-screen installer that writes every APK from a bundled archive into a single
 * PackageInstaller session and commits it. A button tap first checks the unknown-sources
 * permission, then runs the session work on a background thread. Committing passes the outcome to
 * InstallResultReceiver, which calls publishInstallResult. The static currentActivity reference
 * routes that callback to the live MainActivity. A visible progress bar and a disabled button mark
 * an install in flight, and both stay that way until a failure or a result resets them.
 */
package com.dy.tiktokinstaller

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream

class MainActivity : Activity() {
  private lateinit var statusText: TextView
  private lateinit var actionButton: Button
  private lateinit var progress: ProgressBar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered here so that a result arriving later finds this instance.
    currentActivity.set(this)
    setContentView(buildContent())
    actionButton.setOnClickListener { beginInstall() }
  }

  override fun onResume() {
    super.onResume()
    currentActivity.set(this)
    // This is checked on every resume because the user may return from the settings screen opened
    // by beginInstall.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
      statusText.text = "首次使用需要允许此安装器安装应用。"
      actionButton.text = "授权并安装 TikTok"
      return
    }
    // While the progress bar shows, an install is under way, so the text set by the install flow
    // is kept.
    if (!progress.isShown) {
      statusText.text = "内置 TikTok 46.6.3 官方签名分包，共 53 个。"
      actionButton.text = "安装 TikTok 46.6.3"
    }
  }

  override fun onDestroy() {
    // compareAndSet clears the reference only if it still points at this instance, so a newer
    // activity that registered meanwhile is not dropped.
    currentActivity.compareAndSet(this, null)
    super.onDestroy()
  }

  private fun buildContent(): View {
    val density = resources.displayMetrics.density
    // Converts dp to whole pixels. For example, 28 dp at density 2.0 gives 56 px, with any
    // fraction truncated.
    fun dp(value: Int) = (value * density).toInt()

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(28), dp(64), dp(28), dp(32))
      setBackgroundColor(Color.WHITE)
    }

    root.addView(TextView(this).apply {
      text = "TikTok"
      textSize = 40f
      setTextColor(Color.BLACK)
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = "官方分包安装器"
      textSize = 20f
      setTextColor(Color.DKGRAY)
      gravity = Gravity.CENTER
      setPadding(0, dp(8), 0, dp(36))
    })

    // The lateinit views are assigned here during onCreate, before onResume or any click reads
    // them.
    statusText = TextView(this).apply {
      textSize = 16f
      setTextColor(Color.rgb(55, 55, 55))
      gravity = Gravity.CENTER
      text = "内置 TikTok 46.6.3 官方签名分包，共 53 个。"
    }
    root.addView(statusText, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))

    progress = ProgressBar(this).apply {
      visibility = View.GONE
      isIndeterminate = true
    }
    root.addView(progress, LinearLayout.LayoutParams(dp(56), dp(80)))

    actionButton = Button(this).apply {
      text = "安装 TikTok 46.6.3"
      textSize = 17f
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.BLACK)
      isAllCaps = false
    }
    root.addView(actionButton, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(58),
    ).apply { topMargin = dp(18) })

    root.addView(TextView(this).apply {
      text = "安装过程中 Android 会显示系统确认窗口。TikTok 文件保持 ByteDance 官方签名，本安装器不会修改 TikTok。"
      textSize = 13f
      setTextColor(Color.GRAY)
      gravity = Gravity.CENTER
      setPadding(0, dp(28), 0, 0)
    }, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))

    return root
  }

  private fun beginInstall() {
    // Without permission on API 26+, this only opens the per-app settings screen, and the user
    // must tap again after granting it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
      startActivity(Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:$packageName"),
      ))
      return
    }

    actionButton.isEnabled = false
    progress.visibility = View.VISIBLE
    statusText.text = "正在准备 53 个官方分包，请勿关闭安装器……"

    // Reading and copying the archive run off the UI thread, and every view update goes back
    // through runOnUiThread. Success here only means the session was committed, because the real
    // outcome arrives later through publishInstallResult.
    Thread {
      try {
        installOfficialSplits()
        runOnUiThread { statusText.text = "分包准备完成，请在系统窗口中确认安装。" }
      } catch (throwable: Throwable) {
        runOnUiThread {
          progress.visibility = View.GONE
          actionButton.isEnabled = true
          statusText.text = "安装准备失败：${throwable.message ?: throwable::class.java.simpleName}"
        }
      }
    }.start()
  }

  private fun installOfficialSplits() {
    val packageInstaller = packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      setAppPackageName(TIKTOK_PACKAGE)
    }
    val sessionId = packageInstaller.createSession(params)
    val session = packageInstaller.openSession(sessionId)
    // Tracks whether commit was reached, so that any earlier exception, including the count check,
    // makes the finally block abandon the session.
    var committed = false
    try {
      var apkCount = 0
      // Stream every .apk inside the bundled archive into the install session.
      assets.open(BUNDLE_ASSET).use { input ->
        ZipInputStream(input.buffered()).use { zip ->
          var entry = zip.nextEntry
          while (entry != null) {
            if (!entry.isDirectory && entry.name.endsWith(".apk", ignoreCase = true)) {
              // The folder part of the entry path is dropped, and the file name alone names the
              // split in the session.
              val splitName = entry.name.substringAfterLast('/')
              // ZipEntry.size is -1 when the archive does not record a size, and openWrite treats
              // -1 as an unknown length.
              session.openWrite(splitName, 0, entry.size).use { output ->
                zip.copyTo(output)
                session.fsync(output)
              }
              apkCount++
            }
            zip.closeEntry()
            entry = zip.nextEntry
          }
        }
      }
      // The session commits only if exactly 53 APKs were written. Otherwise the
      // IllegalStateException's message reaches the status text through beginInstall's catch.
      check(apkCount == EXPECTED_APK_COUNT) { "分包数量异常：$apkCount/$EXPECTED_APK_COUNT" }

      val resultIntent = Intent(this, InstallResultReceiver::class.java)
      // The installer adds status extras to this intent, so it must stay mutable on API 31+.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // Using the session id as the request code gives each session its own PendingIntent.
      val resultIntentSender = PendingIntent.getBroadcast(
        this,
        sessionId,
        resultIntent,
        flags,
      ).intentSender
      session.commit(resultIntentSender)
      committed = true
    } finally {
      // abandon discards the written splits when commit was not reached, and close runs in both
      // cases.
      if (!committed) session.abandon()
      session.close()
    }
  }

  companion object {
    private const val BUNDLE_ASSET = "TikTok-46.6.3-official.apks"
    private const val TIKTOK_PACKAGE = "com.ss.android.ugc.trill"
    private const val EXPECTED_APK_COUNT = 53
    private val currentActivity = AtomicReference<MainActivity?>(null)

    fun publishInstallResult(status: Int, message: String) {
      // When no activity is registered, the result is silently dropped.
      val activity = currentActivity.get() ?: return
      activity.runOnUiThread {
        activity.progress.visibility = View.GONE
        activity.actionButton.isEnabled = true
        // Any status other than success is shown with its numeric code and the system message.
        if (status == PackageInstaller.STATUS_SUCCESS) {
          activity.statusText.text = "TikTok 46.6.3 安装成功。"
          activity.actionButton.text = "重新安装 TikTok"
        } else {
          activity.statusText.text = "安装失败（$status）：$message"
        }
      }
    }
  }
}
