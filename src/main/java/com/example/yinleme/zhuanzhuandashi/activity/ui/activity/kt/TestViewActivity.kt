/*
 * Lets the user trim a video to a range and turn that range into a GIF. The video's frame at one
 * second and its duration are read once to size the SurfaceView and to set the full range, then a
 * MediaPlayer plays the video on the surface. A range seek bar stores start and end fractions,
 * which become microsecond times when dragging stops. A once-a-second poll pauses and rewinds
 * playback to the start whenever it passes the end time. FFmpeg writes the range as a GIF named by
 * timestamp, and the handler then reads its first bitmap on a worker thread and opens the success
 * screen.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.arthenica.mobileffmpeg.FFmpeg
import com.example.yinleme.zhuanzhuandashi.App
import com.example.yinleme.zhuanzhuandashi.R
import com.example.yinleme.zhuanzhuandashi.base.BaseActivity
import com.example.yinleme.zhuanzhuandashi.base.BasePresent
import com.example.yinleme.zhuanzhuandashi.bean.ImageSelectBean
import com.example.yinleme.zhuanzhuandashi.inface.VideoImageCallBack
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyToastUtils
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils
import com.github.video.view.VideoRangeSeekBar
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.concurrent.TimeUnit

class TestViewActivity : BaseActivity<BasePresent>(), VideoImageCallBack {
    /**
     * Runs once frame delivery ends; the editor is opened only when at least two frames were
     * collected into App.bitmapList, and the progress dialog is closed either way.
     */
    override fun onFinish() {
        if (App.bitmapList.size > 1) {
            val intent = Intent(this, EditGifActivity::class.java)
            intent.putExtra("data", "")
            intent.putExtra("tag", tag)
            intent.putExtra("sulu", sulu)
            startActivity(intent)
            finish()
        } else {
            MyToastUtils.showToast("视频帧数小于2!")
        }

        dismissDialog()
    }

    /**
     * Null frames are skipped but still advance the progress, which MyUtils.getDataJinDu derives
     * from the current and total counts before it goes to the dialog bar.
     */
    override fun onBitMap(bitmap: Bitmap?, nowNumber: Int, allNumber: Int) {
        if (bitmap != null) App.bitmapList.add(bitmap)
        val jindu = MyUtils.getDataJinDu(nowNumber, allNumber)
        setDialogProgressBar(jindu)
    }

    private var videoRangeSeekBar: VideoRangeSeekBar? = null

    override fun createPresenter(): BasePresent {
        return BasePresent()
    }

    var startTime = 0L
    var endTime = 0L
    var allTime = 0L
    var tag = ""
    var path = ""
    var player: MediaPlayer? = null

    var allList: MutableList<ImageSelectBean> = ArrayList()

    /**
     * Range ends as fractions of the whole video, from 0 to 1, set by the seek bar; the defaults
     * select the full length.
     */
    var startJinDu = 0F
    var endJinDu = 1F

    var sulu = 24

    var chazhi = 0.0

    /**
     * Message 1 is the conversion result, checked through isSuccess. The GIF is decoded off the
     * main thread, and message 2 is posted back so the UI work and startActivity run on the main
     * thread.
     */
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                1 -> {
                    if (isSuccess) {
                        Thread(Runnable {
                            firstBitmap = MyUtils.getGifBitmap(this@TestViewActivity, MyUtils.getSaveImagePath() + tempName)
                            val mess = Message()
                            mess.what = 2
                            handler.sendMessage(mess)
                        }).start()
                    } else {
                        MyToastUtils.showToast("转换失败!")
                        dismissDialog()
                    }
                }

                2 -> {
                    // The size of the GIF's first frame replaces the halved estimate from
                    // modifyViewSize, so the saved record shows the real output size, for example
                    // "640 x 360px".
                    saveWidth = firstBitmap?.width!!
                    saveHeight = firstBitmap?.height!!
                    val intent = Intent(this@TestViewActivity, CompressSuccessActivity::class.java)
                    intent.putExtra("path", MyUtils.getSaveImagePath() + tempName)
                    intent.putExtra("type", "video")
                    startActivity(intent)
                    MyUtils.saveData(tempName, System.currentTimeMillis(), "$saveWidth x $saveHeight" + "px")
                    MyToastUtils.showToast("已保存至" + MyUtils.getSaveImagePath() + tempName)
                    // The media-scan broadcast makes the new GIF visible to gallery apps without
                    // waiting for a rescan.
                    this@TestViewActivity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(MyUtils.getSaveImagePath() + tempName))))

                    finish()
                    dismissDialog()
                }
            }
        }
    }
    var isSuccess = false
    var tempName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_view)
        findViewById<View>(R.id.layout_status_height).layoutParams.height = MyUtils.getStatusBarHeight(this)
        findViewById<ImageView>(R.id.activity_test_view_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }

        })
        path = intent.getStringExtra("path")
        tag = intent.getStringExtra("tag")
        modifyViewSize()

        surfaceHolder = findViewById<SurfaceView>(R.id.surface).holder
        surfaceHolder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(p0: SurfaceHolder?) {
                startPlay()
            }

            override fun surfaceChanged(p0: SurfaceHolder?, p1: Int, p2: Int, p3: Int) {

            }

            override fun surfaceDestroyed(p0: SurfaceHolder?) {
            }
        })
        initVideoView(path)

        findViewById<TextView>(R.id.activity_test_view_save).setOnClickListener(SaveClickListener(this))
        findViewById<ImageView>(R.id.activity_test_view_play_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Play is toggled here. The poll is restarted only when it is null, which is the
                // state modifyPlayJinDu leaves after playback reaches the end time.
                if (player?.isPlaying!!) {
                    player?.pause()
                    modifyBtn(1)
                } else {
                    player?.start()
                    modifyBtn(0);
                    if (checkDisposable == null) startCheck()
                }
            }
        })
    }

    var endStr = ""
    var startStr = ""
    fun videoToGif() {
        val fileName = System.currentTimeMillis().toString()

        // The millisecond timestamp gives each GIF a distinct name, which the handler and saveData
        // reuse after conversion.
        tempName = "$fileName.gif"

        // This string is only logged; the call below builds the same arguments as an array.
        val compareCmd = "-ss " + startStr + " -to " + endStr + " -i " + path + " -vf scale=iw/2:-1:flags=lanczos " + MyUtils.getSaveImagePath() + tempName

        MyLogUtils.testLog("comm=" + compareCmd)

        // arguments are passed separately so paths containing spaces stay intact
        val rc: Int = FFmpeg.execute(arrayOf("-ss", startStr, "-to", endStr, "-i", path, "-vf", "scale=iw/2:-1:flags=lanczos", MyUtils.getSaveImagePath() + tempName))
        // Only exit code 0 sets isSuccess, and it is never reset to false, so the handler reports
        // failure only while no conversion has succeeded yet.
        if (rc == 0) {
            isSuccess = true
        }
    }

    /**
     * An empty path or an existing bar ends the call early, so the bar is added to the layout at
     * most once.
     */
    private fun initVideoView(videoPath: String) {
        if (TextUtils.isEmpty(videoPath)) {
            return
        }
        if (videoRangeSeekBar != null) {
            return
        }
        videoRangeSeekBar = VideoRangeSeekBar(this)
        videoRangeSeekBar?.setOnVideoRangeSeekBarListener(object : VideoRangeSeekBar.VideoRangeSeekBarListener {
            override fun onLeftProgressChanged(progress: Float) {
                startJinDu = progress

                MobclickAgent.onEvent(this@TestViewActivity, "click_video_to_gif_jq");
            }

            override fun onRightProgressChanged(progress: Float) {
                endJinDu = progress

                MobclickAgent.onEvent(this@TestViewActivity, "click_video_to_gif_jq");

            }

            override fun didStopDragging() {
                // Fractions become microseconds. For example, 0.25 of a 20 s video (allTime
                // 20,000,000) gives a startTime of 5,000,000, which is a seek to 5000 ms.
                startTime = (startJinDu * allTime).toLong()
                endTime = (endJinDu * allTime).toLong()
                // modifyPlayJinDu disposes the running poll before startCheck subscribes a new
                // one, so two polls never run together here.
                modifyPlayJinDu()
                player!!.start()
                modifyBtn(0)
                startCheck()
            }

            override fun didStartDragging() {

            }

            override fun onPlayProgressChanged(progress: Float) {

            }
        })
        findViewById<LinearLayout>(R.id.activity_test_view_layout).addView(videoRangeSeekBar, LinearLayout.LayoutParams.MATCH_PARENT, dpTopx(64))
        showDialog()
        videoRangeSeekBar?.setVideoPath(videoPath, getDlg())
    }

    var checkDisposable: Disposable? = null
    /**
     * Polls once a second on the main thread. When playback reaches endTime, modifyPlayJinDu
     * pauses and rewinds to startTime, so the stop can land up to about a second late.
     */
    fun startCheck() {
        Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Long> {
            override fun onNext(t: Long) {
                if (player?.isPlaying!!) {
                    // endTime is divided by 1000 so that it is in milliseconds, like
                    // currentPosition.
                    if (player?.currentPosition!! >= endTime / 1000) {
                        modifyPlayJinDu()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                checkDisposable = d
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }
        })
    }


    fun modifyPlayJinDu() {
        // A pending poll is cancelled first; the play button and didStopDragging start a fresh one
        // when playback resumes.
        if (checkDisposable != null && !checkDisposable?.isDisposed!!) {
            checkDisposable?.dispose()
            checkDisposable = null
        }
        if (player?.isPlaying!!) {
            modifyBtn(1);
            player?.pause()
        }
        // startTime is kept in microseconds, MediaPlayer seeks in milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyLogUtils.testLog("modifyPlayJinDu>26==$startTime")
            MyLogUtils.testLog("currentPosition==" + player?.currentPosition)
            player?.seekTo(startTime / 1000, MediaPlayer.SEEK_CLOSEST)
        } else {
            MyLogUtils.testLog("modifyPlayJinDu<26==$startTime")
            player?.seekTo((startTime / 1000).toInt())
        }
    }

    var surfaceHolder: SurfaceHolder? = null
    fun startPlay() {
        // A recreated surface replaces the player, so the old one is released first.
        player?.release()
        // The player is bound to the surface holder, so it can only be created once surfaceCreated
        // fires.
        player = MediaPlayer()
        player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        player?.setDisplay(surfaceHolder)

        try {
            player?.reset()
            player?.setDataSource(path)
            player?.setLooping(false)
            // prepare() blocks until the source is ready. modifyPlayJinDu then seeks to startTime,
            // so the first frame shown is the start of the range.
            player?.prepare()
            modifyPlayJinDu()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        player?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer?) {
                modifyBtn(1);
            }
        })

        player?.setOnErrorListener(PlayerErrorListener())
    }

    /**
     * Fits the surface inside surface_layout while keeping its aspect ratio. For example, 1280x720
     * inside a 1080-wide parent scales by 0.84375 to 1080x607. Width is checked first, and when it
     * is scaled the height is not checked again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        maxHeight = findViewById<LinearLayout>(R.id.surface_layout).height
        maxWidth = findViewById<LinearLayout>(R.id.surface_layout).width
        val videoWidth = findViewById<SurfaceView>(R.id.surface).width
        val videoHeight = findViewById<SurfaceView>(R.id.surface).height
        val layoutPars = findViewById<SurfaceView>(R.id.surface).layoutParams
        if (videoWidth > maxWidth) {
            val scaleW = maxWidth.toFloat() / videoWidth
            layoutPars.width = maxWidth
            layoutPars.height = (videoHeight * scaleW).toInt()
        } else if (videoHeight > maxHeight) {
            val scaleH = maxHeight.toFloat() / videoHeight
            layoutPars.width = (videoWidth * scaleH).toInt()
            layoutPars.height = maxHeight
        }

        findViewById<SurfaceView>(R.id.surface).layoutParams = layoutPars
    }

    var maxHeight = 1280
    var maxWidth = 1280

    /**
     * Must run before the surface is laid out and before any seek, because it sets allTime and
     * endTime and the initial surface size.
     */
    fun modifyViewSize() {
        val media = MediaMetadataRetriever()
        media.setDataSource(path)
        // The time is in microseconds, so this takes the frame at one second.
        val bitmap = media.getFrameAtTime(1000000)
        var width = bitmap.width
        var height = bitmap.height
        // These are halved to match the scale=iw/2 filter passed to FFmpeg.
        saveWidth = width / 2
        saveHeight = height / 2
        // The metadata duration is in milliseconds and is multiplied by 1000, so every range time
        // is kept in microseconds.
        allTime = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong() * 1000
        media.release()
        endTime = allTime

        MyLogUtils.testLog("modifyViewSize width==" + width + "/height==" + height + "/allTime==" + allTime)
        // Any width above 1280 is set to 1280x720 whatever the aspect ratio; onWindowFocusChanged
        // later fits the result into the parent.
        if (width > 1280) {
            width = 1280
            height = 720
        }
        val layoutPars = findViewById<SurfaceView>(R.id.surface).layoutParams
        layoutPars.width = width
        layoutPars.height = height
        findViewById<SurfaceView>(R.id.surface).layoutParams = layoutPars
    }

    /**
     * Collects the absolute paths of the entries in the tempName directory into App.bitmapList3,
     * sorted in string order.
     */
    fun addData() {
        val files = File(tempName).listFiles()
        for (i in files.indices) {
            App.bitmapList3.add(files[i].absolutePath)
        }

        App.bitmapList3.sort()
    }

    var firstBitmap: Bitmap? = null

    /**
     * Playback, the range poll and any running FFmpeg job are all stopped, so none of them keeps
     * running after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (player != null) {
            if (player?.isPlaying!!) {
                player?.stop()
            }
            player?.release()
            player = null
        }
        checkDisposable?.dispose()
        checkDisposable = null
        FFmpeg.cancel()

        allList.clear()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Type 1 shows the play icon for the paused state; any other value shows the pause icon.
     */
    fun modifyBtn(type: Int) {
        if (type == 1) {
            findViewById<ImageView>(R.id.activity_test_view_play_btn)
                    .setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.play_icon2))
        } else {
            findViewById<ImageView>(R.id.activity_test_view_play_btn)
                    .setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.pause_icon))
        }
    }

    var saveWidth = 0
    var saveHeight = 0

    /**
     * The empty body means the system back action does nothing on this screen; the header back
     * image calls finish() instead.
     */
    override fun onBackPressed() {

    }
}
