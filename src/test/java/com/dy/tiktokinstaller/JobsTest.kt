/*
 * Robolectric tests that start MainActivity from its launcher intent and walk the install flow:
 * the first screen, the detour to grant install permission, streaming the bundled splits into a
 * PackageInstaller session, cleanup after a failed write, and how results sent to
 * InstallResultReceiver change the screen. The view helpers find widgets by child position, so
 * they depend on the order in which MainActivity adds its views. sendResult only works after
 * install() has left exactly one session behind.
 */
package com.dy.tiktokinstaller

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter rather than a stored value, so each use reads the installer from the application's
   * current package manager.
   */
  private val installer get() = app.packageManager.packageInstaller

  // Launches MainActivity as the launcher does, through the manifest's MAIN/LAUNCHER entry.
  private fun launch(allowed: Boolean): ActivityController<MainActivity> {
    // Set before setup(), because the screen picks its text and button action from this flag; a
    // later change only shows up after a pause and resume, as the permission test shows.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Fails if the MAIN/LAUNCHER entry resolves to any activity other than MainActivity.
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  // The screen's views in the order MainActivity adds them.
  private fun MainActivity.view(index: Int): View =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)
  /**
   * Index 2 is the status line and index 4 is the button; index 3 is visible only while a prepare
   * is running.
   */
  private val MainActivity.status get() = (view(2) as TextView).text.toString()
  private val MainActivity.button get() = view(4) as Button

  // Taps the button, waits for the install thread it starts, then runs what it posted.
  private fun MainActivity.install() {
    // Any thread alive after the click but not before it is taken to be the install worker. Each
    // such thread is joined for up to 10 seconds, and then the main looper is idled so the UI
    // updates it posted run.
    val before = Thread.getAllStackTraces().keys
    button.performClick()
    // Checked right after the click and before the worker is joined, which proves the busy state
    // is set on the main thread at once.
    assertFalse(button.isEnabled)
    assertEquals(View.VISIBLE, view(3).visibility)
    assertEquals("正在准备 53 个官方分包，请勿关闭安装器……", status)
    (Thread.getAllStackTraces().keys - before).forEach { it.join(10_000) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  // Sends a result through the app's own status PendingIntent, as the system does.
  private fun sendResult(fillIn: Intent) {
    // single() throws unless exactly one session exists, and its id is the request code the app
    // used for the status PendingIntent.
    val sessionId = installer.allSessions.single().sessionId
    // FLAG_NO_CREATE returns only a PendingIntent the app has already made for this id and
    // receiver. FLAG_MUTABLE lets the fill-in extras merge into it.
    PendingIntent.getBroadcast(
      app, sessionId, Intent(app, InstallResultReceiver::class.java),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    ).send(app, 0, fillIn)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun result(status: Int, message: String? = null) = Intent()
    .putExtra(PackageInstaller.EXTRA_STATUS, status)
    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)

  @Test
  fun opensTheScreenFromTheLauncher() {
    val ready = launch(allowed = true).get()
    assertEquals("TikTok", (ready.view(0) as TextView).text)
    assertEquals("官方分包安装器", (ready.view(1) as TextView).text)
    assertEquals("内置 TikTok 46.6.3 官方签名分包，共 53 个。", ready.status)
    assertEquals(View.GONE, ready.view(3).visibility)
    assertEquals("安装 TikTok 46.6.3", ready.button.text)
    assertTrue((ready.view(5) as TextView).text.startsWith("安装过程中 Android 会显示系统确认窗口。"))

    val notAllowed = launch(allowed = false).get()
    assertEquals("首次使用需要允许此安装器安装应用。", notAllowed.status)
    assertEquals("授权并安装 TikTok", notAllowed.button.text)
  }

  @Test
  fun asksForInstallPermissionThenRefreshes() {
    val controller = launch(allowed = false)
    val activity = controller.get()
    activity.button.performClick()
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals("package:com.dy.tiktokinstaller", opened.dataString)
    // Nothing is written or opened while the permission is missing.
    assertTrue(installer.allSessions.isEmpty())

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    controller.pause().resume()
    assertEquals("内置 TikTok 46.6.3 官方签名分包，共 53 个。", activity.status)
    assertEquals("安装 TikTok 46.6.3", activity.button.text)
  }

  @Test
  fun streamsTheBundledSplitsIntoACommittedSession() {
    val activity = launch(allowed = true).get()
    activity.install()
    // Only a session that got all 53 splits is committed; an uncommitted one is abandoned and gone.
    assertEquals("com.ss.android.ugc.trill", installer.allSessions.single().appPackageName)
    assertEquals("分包准备完成，请在系统窗口中确认安装。", activity.status)
  }

  @Implements(PackageInstaller.Session::class)
  class FullDiskSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
      throw IOException("no space left")
  }

  @Test
  @Config(shadows = [FullDiskSession::class])
  fun aFailedInstallAbandonsTheSessionAndGivesTheButtonBack() {
    val activity = launch(allowed = true).get()
    activity.install()
    // The failed session is abandoned, so none remains.
    assertTrue(installer.allSessions.isEmpty())
    assertTrue(activity.button.isEnabled)
    assertEquals(View.GONE, activity.view(3).visibility)
    assertEquals("安装准备失败：no space left", activity.status)
  }

  @Test
  fun showsTheInstallResult() {
    val activity = launch(allowed = true).get()
    activity.install()

    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // A pending-user-action result carries the system confirm intent in EXTRA_INTENT. It is
    // started with FLAG_ACTIVITY_NEW_TASK because it is launched outside an activity, and the
    // status text stays unchanged.
    sendResult(result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(confirm.action, started.action)
    assertTrue((started.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
    assertEquals("分包准备完成，请在系统窗口中确认安装。", activity.status)

    sendResult(result(PackageInstaller.STATUS_FAILURE_ABORTED, "用户取消"))
    // The 3 is the numeric value of STATUS_FAILURE_ABORTED, and it is followed by the message.
    assertEquals("安装失败（3）：用户取消", activity.status)
    assertTrue(activity.button.isEnabled)

    // A success after a failure for the same session is still applied.
    sendResult(result(PackageInstaller.STATUS_SUCCESS))
    assertEquals("TikTok 46.6.3 安装成功。", activity.status)
    assertEquals("重新安装 TikTok", activity.button.text)
  }

  @Test
  fun dropsAResultWithNoLiveScreen() {
    val controller = launch(allowed = true)
    val activity = controller.get()
    activity.install()
    controller.pause().stop().destroy()
    sendResult(result(PackageInstaller.STATUS_SUCCESS))
    // The status is unchanged after destroy, so a result that arrives with no live screen is
    // dropped without an error.
    assertEquals("分包准备完成，请在系统窗口中确认安装。", activity.status)
  }
}
