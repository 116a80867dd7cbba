/*
 * Records audio on Android with one of two engines. MediaRecorder writes AAC straight to a file.
 * AudioRecord feeds raw 16-bit PCM to a background thread, which writes it to a file (after a WAV
 * header when the format is wav) and can pass chunks to frame listeners as Base64. start checks
 * the record permission and then picks the engine by format; pause, resume, stop and cancel act on
 * whichever recorder field is non-null, guarded by the isRecording and isPaused flags that the
 * capture thread also reads. The stop duration is wall time since start minus paused time, in
 * seconds.
 */
package uts.sdk.modules.limeRecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.times

import java.io.File

class RecorderManagerImpl : LimeRecorderManager {

	private var mediaRecorder: MediaRecorder? = null
	private var outputFile: File? = null
	private var outputFilePath: String = ""
	/**
	 * Both hold Date.now() milliseconds; pauseTime is only meaningful while isPaused is true.
	 */
	private var startTime: Number = 0
	private var pauseTime: Number = 0

	/**
	 * Sum of all paused spans in milliseconds for the current recording; stop and cancel reset it
	 * to 0.
	 */
	private var pauseDuration: Number = 0

	/**
	 * One listener list per event. The on methods push onto a list, while the off methods replace
	 * it with a new empty array, dropping every listener at once.
	 */
	private var onStopCallback = UTSArray<(res: LimeRecorderManagerOnStopListenerResult) -> Unit>()
	private var onErrorCallback = UTSArray<(res: LimeGeneralCallbackResult) -> Unit>()
	private var onCancelCallback = UTSArray<(res: LimeGeneralCallbackResult) -> Unit>()
	private var onFrameRecordedCallback = UTSArray<(res: LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit>()
	private var onStartCallback = UTSArray<(res: LimeGeneralCallbackResult) -> Unit>()
	private var onResumeCallback = UTSArray<(res: LimeGeneralCallbackResult) -> Unit>()
	private var onPauseCallback = UTSArray<(res: LimeGeneralCallbackResult) -> Unit>()

	private var audioRecord: AudioRecord? = null
	private var outputStream: java.io.FileOutputStream? = null
	private var recordingThread: Thread? = null
	/**
	 * Frame threshold in units of 1024 bytes, taken from the start options; null turns frame
	 * delivery off.
	 */
	private var frameSize: Number? = null
	/**
	 * Bytes read since the last frame was sent, compared against frameSize * 1024.
	 */
	private var accumulatedBufferSize: Number = 0
	/**
	 * Both flags are read by the capture loop on recordingThread; setting isRecording to false is
	 * what ends that loop.
	 */
	private var isRecording = false
	private var isPaused = false

	/**
	 * Posts the callback to the main dispatcher; if getting or using the dispatcher throws, the
	 * callback runs at once on the calling thread instead.
	 */
	private fun runOnUiThread(callback: () -> Unit) {
		try {
			UTSAndroid.getDispatcher("main").async({ _ ->
				callback()
			}, null)
		} catch (e: Throwable) {
			console.error("Run on UI thread error:", e)
			callback()
		}
	}

	/**
	 * Resolves true only when every requested permission is granted; partial grant or denial
	 * rejects with the granted list, which the catch in start turns into an error event.
	 */
	private fun checkSelfPermission() : UTSPromise<Boolean> {
		return UTSPromise<Boolean> { resolve, reject ->
			UTSAndroid.requestSystemPermission( UTSAndroid.getUniActivity()!!, _uA("android.permission.RECORD_AUDIO"), { allRight, grantedList ->
				if (allRight) {
					resolve(true)
				} else {
					reject(grantedList)
				}
			}, { _, grantedList ->
				reject(grantedList)
			})
		}
	}

	/**
	 * Only voice_communication, voice_recognition and camcorder pick a non-MIC source; every other
	 * value, including null and unknown strings, falls back to MIC.
	 */
	private fun getAudioSource(audioSource: Any?) : Int {
		if (audioSource == "voice_communication") {
			return MediaRecorder.AudioSource.VOICE_COMMUNICATION
		}
		if (audioSource == "voice_recognition") {
			return MediaRecorder.AudioSource.VOICE_RECOGNITION
		}
		if (audioSource == "camcorder") {
			return MediaRecorder.AudioSource.CAMCORDER
		}
		if (audioSource == "mic") {
			return MediaRecorder.AudioSource.MIC
		}
		if (audioSource == "auto") {
			return MediaRecorder.AudioSource.MIC
		}
		if (audioSource == "buildInMic") {
			return MediaRecorder.AudioSource.MIC
		}
		if (audioSource == "headsetMic") {
			return MediaRecorder.AudioSource.MIC
		}
		return MediaRecorder.AudioSource.MIC
	}

	/**
	 * Unlike the start, pause and resume events, error listeners run synchronously on whatever
	 * thread reports the error, including the capture thread.
	 */
	private fun errorDispatcher(errMsg: String) {
		val res = LimeGeneralCallbackResultImpl(errMsg)
		onErrorCallback.forEach { item ->
			item(res)
		}
	}

	/**
	 * Writes a 44-byte PCM header whose two size fields are zero; updateWavHeader fills them in
	 * once capture ends. For 8000 Hz, 2 channels and 16 bits, ByteRate is 8000*2*16/8 = 32000 and
	 * BlockAlign is 4.
	 */
	private fun writeWavHeader(
		out: java.io.FileOutputStream,
		sampleRate: Int,
		channels: Int,
		bitDepth: Int
	) {
		val buffer = java.nio.ByteBuffer.allocate(44).apply {
			order(java.nio.ByteOrder.LITTLE_ENDIAN)
			put("RIFF".toByteArray())
			putInt(0) // Placeholder for file size
			put("WAVE".toByteArray())
			put("fmt ".toByteArray())
			putInt(16) // Subchunk1Size for PCM
			putShort(1.toShort()) // AudioFormat (1 for PCM)
			putShort(channels.toShort()) // NumChannels
			putInt(sampleRate) // SampleRate
			putInt(sampleRate * channels * bitDepth / 8) // ByteRate
			putShort((channels * bitDepth / 8).toShort()) // BlockAlign
			putShort(bitDepth.toShort()) // BitsPerSample
			put("data".toByteArray())
			putInt(0) // Placeholder for data size
		}
		out.write(buffer.array())
	}


	/**
	 * Patches the RIFF size at offset 4 and the data size at offset 40 from the final file length.
	 * For a 16044-byte file: 16036 and 16000. A file of 44 bytes or less, holding no audio, is
	 * left as is.
	 */
	private fun updateWavHeader(wavFile: java.io.File) {
		val fileSize = wavFile.length().toInt()
		if (fileSize > 44) { // Ensure the file is larger than the header size
			val sizeBuffer = java.nio.ByteBuffer.allocate(8).apply {
				order(java.nio.ByteOrder.LITTLE_ENDIAN)
			}

			val raf = java.io.RandomAccessFile(wavFile, "rw")
			// Update file size at position 4
			raf.seek(4)
			sizeBuffer.putInt(fileSize - 8) // ChunkSize = fileSize - 8
			raf.write(sizeBuffer.array(), 0, 4)

			// Update data size at position 40
			raf.seek(40)
			// clear resets the position to 0, so the second putInt again fills the first 4 bytes
			// that are written out.
			sizeBuffer.clear()
			sizeBuffer.putInt(fileSize - 44) // Data size = fileSize - 44
			raf.write(sizeBuffer.array(), 0, 4)

			raf.close()
		}
	}



	/**
	 * Builds the same 44-byte header by hand with the bit depth fixed at 16, then copies the whole
	 * PCM file after it in 1024-byte pieces. Errors are only logged.
	 */
	private fun pcmToWav(
		pcmFilePath: String,
		wavFilePath: String,
		channels: Int,
		sampleRate: Int,
	) {
		val pcmFile = java.io.File(pcmFilePath)
		val wavFile = java.io.File(wavFilePath)
		try {
			val inputStream = java.io.FileInputStream(pcmFile)
			val outputStream = java.io.FileOutputStream(wavFile)
			val totalAudioLen = pcmFile.length().toInt()
			// RIFF size excludes its first 8 bytes, and the header is 44 bytes, so it is audio
			// length + 36.
			val totalDataLen = totalAudioLen + 36
			// Example: 44100 Hz mono gives 44100 * 1 * 2 = 88200 bytes per second.
			val byteRate = sampleRate * channels * 2

			// WAV文件头定义
			val header = byteArrayOf(
				// 'RIFF'
				"R".charCodeAt(0)!!.toByte(), "I".charCodeAt(0)!!.toByte(), "F".charCodeAt(0)!!.toByte(), "F".charCodeAt(0)!!.toByte(),
				// total file size
				(totalDataLen and 0xff).toByte(), ((totalDataLen shr 8) and 0xff).toByte(),
				((totalDataLen shr 16) and 0xff).toByte(), ((totalDataLen shr 24) and 0xff).toByte(),
				// 'WAVE'
				"W".charCodeAt(0)!!.toByte(), "A".charCodeAt(0)!!.toByte(), "V".charCodeAt(0)!!.toByte(), "E".charCodeAt(0)!!.toByte(),
				// 'fmt '
				"f".charCodeAt(0)!!.toByte(), "m".charCodeAt(0)!!.toByte(), "t".charCodeAt(0)!!.toByte(), " ".charCodeAt(0)!!.toByte(),
				// format chunk size (16 bytes for PCM)
				16, 0, 0, 0,
				// audio format (1 for PCM)
				1, 0,
				// number of channels
				channels.toByte(), 0,
				// sample rate
				(sampleRate and 0xff).toByte(), ((sampleRate shr 8) and 0xff).toByte(),
				((sampleRate shr 16) and 0xff).toByte(), ((sampleRate shr 24) and 0xff).toByte(),
				// byte rate = sampleRate * numChannels * bitsPerSample/8
				(byteRate and 0xff).toByte(), ((byteRate shr 8) and 0xff).toByte(),
				((byteRate shr 16) and 0xff).toByte(), ((byteRate shr 24) and 0xff).toByte(),
				// block align = numChannels * bitsPerSample/8
				(channels * 2).toByte(), 0,
				// bits per sample
				16, 0,
				// 'data'
				"d".charCodeAt(0)!!.toByte(), "a".charCodeAt(0)!!.toByte(), "t".charCodeAt(0)!!.toByte(), "a".charCodeAt(0)!!.toByte(),
				// total data size
				(totalAudioLen and 0xff).toByte(), ((totalAudioLen shr 8) and 0xff).toByte(),
				((totalAudioLen shr 16) and 0xff).toByte(), ((totalAudioLen shr 24) and 0xff).toByte()
			)

			outputStream.write(header, 0, header.size)

			// write the pcm data
			val data = ByteArray(1024) // buffer這邊可以依照實際收音的設定修改
			var size = inputStream.read(data)
			// FileInputStream.read returns -1 at end of file, which ends the loop.
			while (size > 0) {
				outputStream.write(data, 0, size)
				size = inputStream.read(data)
			}

			inputStream.close()
			outputStream.close()
		} catch (e: Throwable) {
			console.log("error", e)
		}
	}

	/**
	 * Runs on recordingThread until isRecording turns false or audioRecord is cleared. While
	 * paused it polls every 50 ms without reading, so paused audio never reaches the file or the
	 * frames.
	 */
	private fun writeAudioDataToFile(bufferSize: Int) {
		if (audioRecord == null) return

		val buffer = java.nio.ByteBuffer.allocateDirect(bufferSize)
		buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
		val tempBuffer = ByteArray(bufferSize)
		// The bytes read since the last frame, which the last frame carries.
		val unsent = java.io.ByteArrayOutputStream()

		try {
			while (isRecording && audioRecord != null) {
				if (isPaused) {
					Thread.sleep(50)
					continue
				}

				buffer.clear()
				// A null recorder yields 0 and the iteration is skipped; read fills at most
				// bufferSize bytes.
				val bytesRead = audioRecord?.read(buffer, bufferSize) ?: 0

				if (bytesRead != AudioRecord.ERROR_INVALID_OPERATION && bytesRead > 0) {
					// AudioRecord.read on a ByteBuffer does not move its position, so the read
					// range is set explicitly before copying into tempBuffer.
					buffer.position(0)
					buffer.limit(bytesRead)
					buffer.get(tempBuffer, 0, bytesRead)

					// outputStream is null when disableFileOutput was set, so nothing is written
					// but frames can still be delivered.
					outputStream?.write(tempBuffer, 0, bytesRead)

					// Example: frameSize 4 makes the threshold 4096 bytes, so a frame is sent on
					// the first read that brings the running total to 4096 or more.
					if (frameSize != null && onFrameRecordedCallback.length > 0) {
						accumulatedBufferSize += bytesRead
						unsent.write(tempBuffer, 0, bytesRead)
						if (accumulatedBufferSize >= frameSize!! * 1024) {
							buffer.position(0)
							buffer.limit(bytesRead)
							val base64String = Base64Utils.byteBufferToBase64(buffer)
							val res = LimeRecorderManagerOnFrameRecordedListenerResult(null, base64String, false)
							// The result is built before posting, so the main-thread listeners
							// receive it after this loop has moved on.
							runOnUiThread {
								onFrameRecordedCallback.forEach { item ->
									item(res)
								}
							}
							// Both counters restart after every sent frame, so the next threshold
							// is measured from zero.
							accumulatedBufferSize = 0
							unsent.reset()
						}
					}
				}
			}

			// After capture ends, one last frame flagged true is sent with the remainder. It is
			// delivered on the recording thread, not posted to the main thread.
			if (frameSize != null && onFrameRecordedCallback.length > 0 && accumulatedBufferSize > 0) {
				val array = unsent.toByteArray()
				// NO_WRAP yields a single line with no inserted line breaks.
				val base64String = android.util.Base64.encodeToString(array, android.util.Base64.NO_WRAP)
				val res = LimeRecorderManagerOnFrameRecordedListenerResult(null, base64String, true)
				onFrameRecordedCallback.forEach { item ->
					item(res)
				}
			}
		} catch (e: Throwable) {
			// Any failure ends capture for good and reaches error listeners as the JSON of the
			// throwable.
			console.error("record:", e)
			errorDispatcher(JSON.stringify(e))
		}
	}

	/**
	 * Defaults are 8000 Hz, 2 channels and 48000 bit/s. The format only sets the file extension,
	 * since output is always AAC in ADTS. MediaRecorder needs source, output format, encoder and
	 * file set in this order before prepare and start, or it throws IllegalStateException.
	 */
	private fun startMediaRecorderRecording(options: LimeRecorderManagerStartOption?) {
		val format = options?.format ?: "aac"
		val outputDirPath = UTSAndroid.getAppCachePath() ?: ""
		// Swaps a trailing /cache or /temp segment for /www/; a path without one is used
		// unchanged.
		val appPath = outputDirPath.replace(UTSRegExp("\\/(cache|temp)\\/?$", ""), "/www/")
		val dir = java.io.File(appPath)
		if (!dir.exists()) {
			// mkdir creates only the last directory level, not missing parents.
			dir.mkdir()
		}

		// The file name is the current millisecond timestamp, so two starts within the same
		// millisecond would pick the same name.
		outputFile = java.io.File(appPath, Date.now() + "." + format)
		outputFilePath = outputFile!!.absolutePath

		// An existing recorder is reused; from API 31 the constructor takes the activity as its
		// context.
		if (mediaRecorder == null) {
			if (Build.VERSION.SDK_INT >= 31) {
				mediaRecorder = MediaRecorder(UTSAndroid.getUniActivity()!!)
			} else {
				mediaRecorder = MediaRecorder()
			}
		}
		mediaRecorder!!.setAudioSource(getAudioSource(options?.audioSource))
		mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
		mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
		mediaRecorder!!.setOutputFile(outputFilePath)
		mediaRecorder!!.setAudioSamplingRate((options?.sampleRate ?: 8000).toInt())
		mediaRecorder!!.setAudioChannels((options?.numberOfChannels ?: 2).toInt())
		mediaRecorder!!.setAudioEncodingBitRate((options?.encodeBitRate ?: 48000).toInt())
		mediaRecorder!!.prepare()
		mediaRecorder!!.start()
		isRecording = true
		startTime = Date.now()
		runOnUiThread {
			val res = LimeGeneralCallbackResultImpl("开始")
			onStartCallback.forEach { item ->
				item(res)
			}
		}
	}

	private fun startAudioRecordRecording(options: LimeRecorderManagerStartOption?) {
		val format = options?.format ?: "aac"
		val disableFileOutput = options?.disableFileOutput ?: false
		if (!disableFileOutput) {
			val outputDirPath = UTSAndroid.getAppCachePath() ?: ""
			val appPath = outputDirPath.replace(UTSRegExp("\\/(cache|temp)\\/?$", ""), "/www/")
			val dir = java.io.File(appPath)
			if (!dir.exists()) {
				dir.mkdir()
			}

			outputFile = java.io.File(appPath, Date.now() + "." + format)
			outputFilePath = outputFile!!.absolutePath
		} else {
			// No file this time, so stop reports none rather than the previous recording's.
			outputFile = null
			outputFilePath = ""
		}

		val sampleRate = options?.sampleRate?.toInt() ?: 8000
		val numberOfChannels: Number = options?.numberOfChannels ?: 2
		// Only a channel count of exactly 2 records stereo; any other value records mono.
		val channelConfig =
			if (numberEquals(numberOfChannels, 2)) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
		val audioFormat = AudioFormat.ENCODING_PCM_16BIT
		// The platform minimum buffer size also sets the size of every read in the capture loop.
		val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
		val audioSource = getAudioSource(options?.audioSource)

		audioRecord = AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize)

		if (!disableFileOutput) {
			// The stream is opened before capture starts so the thread can write from its first
			// read.
			outputStream = java.io.FileOutputStream(outputFile!!)
			if (format == "wav") {
				writeWavHeader(outputStream!!, sampleRate, numberOfChannels.toInt(), 16)
			}
		}

		audioRecord?.startRecording()
		isRecording = true
		startTime = Date.now()
		// frameSize is reread on every start and the byte count reset, so no partial frame carries
		// over between recordings.
		frameSize = options?.frameSize
		accumulatedBufferSize = 0
		runOnUiThread {
			val res = LimeGeneralCallbackResultImpl("开始")
			onStartCallback.forEach { item ->
				item(res)
			}
		}
		// Capture runs on its own thread, started from the io dispatcher, so blocking reads stay off
		// the main thread and stop can join it.
		UTSAndroid.getDispatcher("io").async({ _ ->
			recordingThread = Thread(RunnableTask {
				writeAudioDataToFile(bufferSize)
			})
			recordingThread?.start()
		}, null)
	}

	/**
	 * With no options the format defaults to aac, which goes through MediaRecorder.
	 */
	override fun start() {
		start(null)
	}

	// 开始录音
	override fun start(options: LimeRecorderManagerStartOption?) {
		// A second start while recording does nothing; while paused it acts as resume and the new
		// options are ignored.
		if (isRecording && !isPaused) {
			return
		}
		if (isRecording && isPaused) {
			this.resume()
			return
		}
		try {
			checkSelfPermission().then(fun() {
				val format = options?.format ?: "aac"
				// Only wav and pcm use AudioRecord; any other format, including the default, goes
				// through MediaRecorder.
				if (_uA("wav", "pcm").includes(format)) {
					// 使用AudioRecord
					startAudioRecordRecording(options)
				} else {
					// 使用MediaRecorder
					startMediaRecorderRecording(options)
				}
			}).`catch`(fun(e: Any?) {
				// A denied permission, or a recorder that failed to start, leaves the manager idle
				// so a later start can try again.
				isRecording = false
				isPaused = false
				mediaRecorder?.release()
				mediaRecorder = null
				audioRecord?.release()
				audioRecord = null
				outputStream?.close()
				outputStream = null
				startTime = 0
				outputFilePath = ""
				console.error("权限不足?："+e)
				// A permission rejection carries the granted list rather than a throwable, so it
				// gets the fixed message.
				errorDispatcher(if (e is Throwable) JSON.stringify(e) else "权限不足")
			})
		} catch (e: Throwable) {
			console.error("start:", e)
			errorDispatcher(JSON.stringify(e))
		}
	}

	// 取消录音
	override fun cancel() {
		// Only acts while recording. The recorders are released, the capture loop ended and its
		// stream closed, and then the partial file is deleted.
		if (isRecording && (mediaRecorder != null || audioRecord != null)) {
			if (mediaRecorder != null) {
				// reset before release returns the recorder to its idle state first.
				mediaRecorder!!.reset()
				mediaRecorder!!.release()
			}
			// isRecording must be false before endAudioCapture, which joins the capture thread, so
			// its loop can exit.
			isRecording = false
			isPaused = false
			pauseDuration = 0
			mediaRecorder = null
			endAudioCapture()
			if (outputFile != null) {
				outputFile!!.delete()
				outputFile = null
			}
			outputFilePath = ""
			// Cancel listeners run synchronously on the caller's thread.
			val res = LimeGeneralCallbackResultImpl("取消了")
			this.onCancelCallback.forEach { item ->
				item(res)
			}
		}
	}

	// 暂停录音
	override fun pause() {
		// For AudioRecord only the flag changes, and the capture loop stops reading. resume or stop
		// adds the time since pauseTime to pauseDuration.
		if (!isRecording || isPaused || (mediaRecorder == null && audioRecord == null)) return
		if (mediaRecorder != null) {
			mediaRecorder!!.pause()
		}
		isPaused = true
		pauseTime = Date.now()
		runOnUiThread {
			val res = LimeGeneralCallbackResultImpl("暂停")
			onPauseCallback.forEach { item ->
				item(res)
			}
		}
	}

	// 监听取消录音
	override fun onCancel(listener: (res: LimeGeneralCallbackResult) -> Unit) {
		this.onCancelCallback.push(listener)
	}

	// 取消监听取消录音
	override fun offCancel() {
		this.onCancelCallback = UTSArray()
	}

	// 恢复录音
	override fun resume() {
		// Example: paused at 10000 ms and resumed at 13000 ms adds 3000 to pauseDuration.
		if (!isRecording || !isPaused || (mediaRecorder == null && audioRecord == null)) return
		if (mediaRecorder != null) {
			mediaRecorder!!.resume()
		}
		isPaused = false
		pauseDuration += Date.now() - pauseTime
		runOnUiThread {
			val res = LimeGeneralCallbackResultImpl("恢复")
			onResumeCallback.forEach { item ->
				item(res)
			}
		}
	}

	/**
	 * Stops and releases the AudioRecord, waits for the capture thread, which ends once isRecording
	 * is false, and closes its stream. Does nothing for a MediaRecorder recording.
	 */
	private fun endAudioCapture() {
		// Clearing audioRecord also ends the capture loop. The join waits for the final frame, and
		// the stream is closed only after it, so the thread never writes to a closed stream.
		audioRecord?.stop()
		audioRecord?.release()
		audioRecord = null
		recordingThread?.join()
		recordingThread = null
		outputStream?.close()
		outputStream = null
	}

	// 停止录音
	override fun stop() {
		// A pause still on at stop counts as paused time too.
		if (isRecording && isPaused) {
			pauseDuration += Date.now() - pauseTime
		}
		if (audioRecord != null && isRecording) {
			// Cleared before endAudioCapture so the capture loop exits and the join can return.
			isRecording = false
			endAudioCapture()

			val file = outputFile
			if (file != null) {
				val format = file.extension
				if (format.equals("wav", true)) {
					// Patched only after the stream is closed, so the length includes every
					// written byte.
					updateWavHeader(file)
				}
			}
			// Example: started at 0, stopped at 12500 ms with 2500 ms paused gives (12500 - 0 -
			// 2500) / 1000 = 10 seconds.
			val duration = (Date.now() - startTime - pauseDuration) / 1000

			// With file output disabled the path is empty, and File("").length() reports 0.
			val res = LimeRecorderManagerOnStopListenerResultImpl(duration, java.io.File(outputFilePath).length(), outputFilePath)
			onStopCallback.forEach { item ->
				item(res)
			}
			// The next recording starts unpaused, with no paused time carried over.
			isPaused = false
			pauseDuration = 0
			return
		}
		if (mediaRecorder != null && isRecording) {
			try {
				// MediaRecorder.stop throws a RuntimeException when too little audio was captured;
				// that case is reported as an error, yet stop listeners still run with whatever
				// the file holds.
				mediaRecorder!!.setOnErrorListener(null)
				mediaRecorder!!.setOnInfoListener(null)
				mediaRecorder!!.setPreviewDisplay(null)
				if (mediaRecorder != null) {
					mediaRecorder!!.stop()
				}
			} catch (exception: Throwable) {
				errorDispatcher("录音时间较短")
			}
			val duration = (Date.now() - startTime - pauseDuration) / 1000
			val res = LimeRecorderManagerOnStopListenerResultImpl(duration, java.io.File(outputFilePath).length(), outputFilePath)
			onStopCallback.forEach { item ->
				item(res)
			}
			isRecording = false
			isPaused = false
			if (mediaRecorder != null) {
				mediaRecorder!!.release() // 释放资源
			}
			mediaRecorder = null
			pauseDuration = 0
		}
		// Also clears the flag when neither recorder is present.
		isRecording = false
	}

	// 取消所有监听
	override fun offStop() {
		this.onStopCallback = UTSArray()
	}

	// 监听录音开始事件
	override fun onStart(listener: (res: LimeGeneralCallbackResult) -> Unit) {
		this.onStartCallback.push(listener)
	}

	// 取消录音开始监听
	override fun offStart() {
		this.onStartCallback = UTSArray()
	}

	// 监听录音结束事件
	override fun onStop(listener: (res: LimeRecorderManagerOnStopListenerResult) -> Unit) {
		this.onStopCallback.push(listener)
	}

	// 监听有效帧数
	override fun onFrameRecorded(listener: (res: LimeRecorderManagerOnFrameRecordedListenerResult) -> Unit) {
		this.onFrameRecordedCallback.push(listener)
	}

	// 取消有效帧数监听
	override fun offFrameRecorded() {
		this.onFrameRecordedCallback = UTSArray()
		// Clearing frameSize keeps frames off even if a listener is added later, until the next
		// start reads frameSize from its options.
		this.frameSize = null
		this.accumulatedBufferSize = 0
	}

	// 监听录音恢复
	override fun onResume(listener: (res: LimeGeneralCallbackResult) -> Unit) {
		this.onResumeCallback.push(listener)
	}

	// 取消录音恢复监听
	override fun offResume() {
		this.onResumeCallback = UTSArray()
	}

	// 监听录音暂停事件
	override fun onPause(listener: (res: LimeGeneralCallbackResult) -> Unit) {
		this.onPauseCallback.push(listener)
	}

	// 取消录音暂停监听
	override fun offPause() {
		this.onPauseCallback = UTSArray()
	}

	// 监听录音错误事件
	override fun onError(listener: (res: LimeGeneralCallbackResult) -> Unit) {
		this.onErrorCallback.push(listener)
	}

	// 取消录音错误事件监听
	override fun offError() {
		this.onErrorCallback = UTSArray()
	}
}
