/*
 * Exercises the Update tab through MainActivity. It covers downloading the app APK from the stored
 * URL and handing it to the installer through the app's FileProvider, refusing a non-HTTP URL,
 * opening the unknown-sources setting when install permission is missing, and the Remote Agent
 * path that reads versions.json, compares version codes and checks the package name.
 * StubWorld.backend serves this test's TemporaryFolder, as set in serveFiles. APKs are built by
 * running aapt in aaptApk. Robolectric shadows supply install permission, installed packages and
 * the record of started activities. Each test sets preferences and shadow state, opens the tab,
 * clears started activities, and then clicks.
 */
package com.brivivik.dpp.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import com.brivivik.dpp.DppApp
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.testing.StubWorld
import com.brivivik.dpp.testing.openSettingsTab
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Settings > Update (job 15): the app APK and the Remote Agent, downloaded from the back-end
 * stand-in (its files folder, reached through the hosts file) as APKs that aapt makes here.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateSettingsTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val files = TemporaryFolder()

    private val app get() = rule.activity.application as DppApp
    private val backend = StubWorld.backend
    /**
     * Set in serveFiles to the folder beside versions.json that agent APKs are fetched from.
     */
    private lateinit var release: File

    @Before fun serveFiles() {
        // FileProvider keeps its roots per authority in a static cache; each test has its own
        // cacheDir (one process on a device has one).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        // The back end is shared across tests, so it is pointed at this test's folder each time.
        backend.filesRoot = files.root
        release = files.newFolder("release") // DEFAULT_UPDATE_URL's folder, beside versions.json
    }

    @Test fun updateDownloadsStoredUrlShowsProgressAndHandsContentUriToInstaller() {
        // Served at /builds/dpp-152.apk, the same path as the stored URL below.
        val apk = aaptApk(File(files.newFolder("builds"), "dpp-152.apk"), "com.brivivik.dpp", 152)
        app.preferences.updateApkUrl = "https://updates.example/builds/dpp-152.apk"
        // Install permission is granted, so the download goes ahead instead of asking for the
        // setting.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.openSettingsTab("Update")
        // Drops activities started while the tab opened, so the next one read is the installer.
        shadowOf(app).clearNextStartedActivities()

        // The download is held at its first progress report (a state write off the main thread).
        val reported = CountDownLatch(1)
        val resume = CountDownLatch(1)
        // Used to tell the download's writes from the UI's own writes.
        val main = Looper.getMainLooper().thread
        // Sees every snapshot state write. The first float write off the main thread is taken as
        // the progress report, and its writer blocks for up to 10 s, freezing the download while
        // the UI is checked. After reported reaches zero, later writes pass straight through.
        val hold = Snapshot.registerGlobalWriteObserver { state ->
            if (state is MutableFloatState && Thread.currentThread() != main && reported.count > 0) {
                reported.countDown()
                resume.await(10, TimeUnit.SECONDS)
            }
        }
        try {
            updateButton().performClick()
            rule.waitUntil(10_000) { reported.count == 0L }
            rule.onNodeWithText("Downloading...").assertExists()
            rule.onNodeWithText("Updating...").assertExists()
            // The progress bar is the node whose semantics define ProgressBarRangeInfo.
            val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo]
            assertTrue("progress ${bar.current}", bar.current > 0f)
        } finally {
            // Runs even when an assertion fails, so the download thread is not left waiting and
            // the observer does not watch later writes.
            resume.countDown()
            hold.dispose()
        }

        // The installer intent is started only once the download has finished.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.brivivik.dpp.fileprovider/apk/dragon-update.apk", install.dataString)
        // The installer needs the read grant to open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The app's FileProvider serves that URI: the downloaded file, as big as the served APK.
        app.contentResolver.query(install.data!!, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("dragon-update.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apk.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // The copy in cacheDir/apk is byte-for-byte the served APK.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "apk/dragon-update.apk").readBytes())
        rule.onNodeWithText("已開啟系統安裝畫面，請完成安裝（需允許「未知來源」）").assertExists()
        // One request: the file was fetched once, with no retry.
        assertEquals(1, backend.requests("/builds/dpp-152.apk").size)
    }

    @Test fun updateRefusesNonHttpUrlAndWithoutInstallPermissionOpensThatSetting() {
        app.preferences.updateApkUrl = "ftp://updates.example/builds/dpp-9.apk"
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // static in the shadow
        rule.openSettingsTab("Update")
        shadowOf(app).clearNextStartedActivities()
        updateButton().performClick()
        rule.waitUntil(10_000) { has("更新位址無效") }
        // An invalid URL starts nothing, neither the installer nor a settings screen.
        assertNull(shadowOf(app).nextStartedActivity)

        // The tab reads the URL when it is shown: store an https one and come back to it.
        app.preferences.updateApkUrl = "https://updates.example/builds/dpp-9.apk"
        // The label uses a non-breaking hyphen. Leaving for this tab and coming back makes the
        // Update tab read the new URL.
        rule.onNode(hasText("Wi\u2011Fi") and isSelectable()).performClick()
        rule.onNode(hasText("Update") and isSelectable()).performClick()
        updateButton().performClick()
        rule.waitUntil(10_000) { has("Allow install from this app, then tap Update again") }
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        // The settings intent names this app's own package.
        assertEquals("package:com.brivivik.dpp", ask.dataString)
        // Without permission the app asks first and downloads nothing.
        assertTrue(backend.requests("/builds/dpp-9.apk").isEmpty())
    }

    @Test fun supportDownloadSkipsAgentThatIsAsNewAndInstallsNewerOne() {
        aaptApk(File(release, "remote-agent-7.apk"), AGENT, 7)
        catalogue(7, "remote-agent-7.apk")
        // The installed agent matches the newest catalogue code (7), so it is up to date.
        installAgent(7)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.openSettingsTab("Update")
        shadowOf(app).clearNextStartedActivities()

        supportDownload()
        rule.waitUntil(10_000) { has("Remote Agent 已是最新（v1.7 / code 7）") }
        assertTrue(backend.requests("/release/remote-agent-7.apk").isEmpty())

        // Now the installed code 5 is below 7, so the newer agent is fetched and installed.
        installAgent(5)
        supportDownload()
        rule.waitUntil(10_000) { has("正在安裝 Remote Agent v1.7（code 7），請依系統畫面完成") }
        assertEquals(1, backend.requests("/release/remote-agent-7.apk").size)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The agent is saved under its own file name in the same apk/ root.
        assertEquals("content://com.brivivik.dpp.fileprovider/apk/remote-agent-update.apk", install.dataString)
    }

    /**
     * Its own test: Robolectric caches an archive's parse by path, and the app always downloads
     * the agent to the same path.
     */
    @Test fun supportDownloadRefusesApkOfAnotherPackage() {
        // A valid APK of the app's package, listed as the newest agent entry, so only the package
        // check can refuse it.
        aaptApk(File(release, "dragon.apk"), "com.brivivik.dpp", 152)
        catalogue(8, "dragon.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.openSettingsTab("Update")
        shadowOf(app).clearNextStartedActivities()

        supportDownload()
        rule.waitUntil(10_000) { has("Failed: APK 套件名稱不符（com.brivivik.dpp，預期 com.brivivik.remoteagent）") }
        // The refused APK is never handed to the installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Robolectric's default 320x470 screen squeezes this last button of the (unscrolled) tab to
     * zero height, out of reach of a touch; its click action is run instead.
     */
    private fun supportDownload() {
        // Runs the node's OnClick action directly, with no touch.
        rule.onNodeWithText("Support Download").performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The tab's own "Update" label is selectable, so excluding selectable nodes leaves only the
     * button.
     */
    private fun updateButton() =
        rule.onNode(hasText("Update") and hasClickAction() and !isSelectable())

    /**
     * Asserts nothing, so it can be polled inside waitUntil.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A later call for the same package sets a new installed version, which the agent test uses to
     * go from 7 to 5.
     */
    private fun installAgent(versionCode: Long) {
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = AGENT
                longVersionCode = versionCode
            },
        )
    }

    /** versions.json with an older entry and the newest one ([code], relative [apk]). */
    private fun catalogue(code: Int, apk: String) {
        // For code 7 this lists entries 6 ("old") and 7 ("1.7"). The app takes the highest code,
        // and its versionName gives the "v1.7" in the messages. apkUrl is relative to this file's
        // folder.
        File(release, "versions.json").writeText(
            """[{"versionCode":${code - 1},"versionName":"old","apkUrl":"old.apk"},""" +
                """{"versionCode":$code,"versionName":"1.$code","apkUrl":"$apk"}]""",
        )
    }

    /** A manifest-only APK from Debian's aapt, as the update server would hold it. */
    private fun aaptApk(out: File, pkg: String, versionCode: Int): File {
        // A fresh folder per call, so manifests of different APKs never mix.
        val dir = files.newFolder()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" """ +
                """android:versionCode="$versionCode" android:versionName="1.$versionCode"><application/></manifest>""",
        )
        // Packs the manifest alone into out against the framework resources; -f overwrites an
        // existing file.
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path,
        ).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the process from blocking on a full pipe. The
        // text becomes the message if the exit code is not 0.
        val log = aapt.inputStream.bufferedReader().readText()
        assertEquals(log, 0, aapt.waitFor())
        return out
    }

    private companion object {
        /**
         * The Remote Agent's package name, which the support download expects its APK to carry.
         */
        const val AGENT = "com.brivivik.remoteagent"
    }
}
