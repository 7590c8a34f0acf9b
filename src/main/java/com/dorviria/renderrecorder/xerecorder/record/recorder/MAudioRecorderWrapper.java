/*
 * Captures 16-bit PCM from an AudioRecord on its own thread, runs each read buffer through a
 * Denoiser, and hands the result to a listener as a PacketData. Callers open the device first,
 * which sizes the buffer and builds both the denoiser and the AudioRecord. startRecording then
 * launches the reader thread, stopRecording clears the volatile flag and joins that thread, and
 * releaseRecoding frees the recorder and the denoiser and drops the listener. The listener field
 * is guarded by mSyncObj, which the reader thread holds while it denoises and delivers each frame.
 */
package com.dorviria.renderrecorder.xerecorder.record.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.dorviria.renderrecorder.media.model.MediaConfig;
import com.dorviria.renderrecorder.xerecorder.record.denoise.Denoiser;
import com.dorviria.test.Logger;

/**
 * 录音模块调度，用于提供录音的启动，管理，停止，销毁接口
 *
 */
public class MAudioRecorderWrapper {

    private final String LOG_TAG = "MAudioRecorderWrapper";
    //采样率
    private int mSampleRate = 44100;
    //位宽
    private int mSampleBits = 16;
    //音频通道数
    private int mSampleChannels = 1;
    //AudioRecord实例
    private AudioRecord mAudioRecord = null;
    //录制buff大小对应音频时间
    private int mAudiobufferSize = 0;
    //正在录音
    private volatile boolean mIsRecording = false;
    //录音线程
    private Thread mRecordThread = null;
    //录音Frame回调
    private OnAudioFrameAvailabel mOnFrameAvailabelCallback = null;
    //是否读取到音频数据
    private volatile boolean mIsHaveAudioData = false;
    //回调同步对象
    private Object mSyncObj = new Object();
    public static int AUDIO_RECORDER_START_ERROR = 1;
    public static int AUDIO_RECORDER_READ_ERROR = 2;
    /**
     * Defaults to the microphone; the one-argument constructor replaces it, and it is read only
     * when openRecorderDevice builds the AudioRecord.
     */
    private int mAudioSource = MediaRecorder.AudioSource.MIC;
    Denoiser mDenoiser;

    public MAudioRecorderWrapper() {
    }

    public MAudioRecorderWrapper(int audioSource) {
        mAudioSource = audioSource;
    }

    /**
     * 打开并且初始化录音设备
     *
     * @param sampleRate        采样率
     * @param sampleBits        采样精度
     * @param sampleChannels    信道
     * @param audiobufferSize   未使用
     * @return 是否成功打开录音设备
     */
    public boolean openRecorderDevice(int sampleRate, int sampleBits, int sampleChannels, int audiobufferSize) {
        mSampleBits = sampleBits;
        mSampleRate = sampleRate;
        mSampleChannels = sampleChannels;
        //sampleRate * bitPerSample/8 * 10 ms 这里赋予最小录音引擎可调用音频buff大小为100ms
        mAudiobufferSize = mSampleRate * 2 / 100 * 10;
        //channel count
        int channel_config = AudioFormat.CHANNEL_IN_MONO;
        if (mSampleChannels == 2) {
            channel_config = AudioFormat.CHANNEL_IN_STEREO;
        }
        //量化精度
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        //计算系统为AudioRecord设置的最小Audio Buffer size
        int minRecordBuffsize = AudioRecord.getMinBufferSize(mSampleRate, channel_config, audioFormat);
        // Raises the size to a whole multiple of the 100 ms unit above the platform minimum: at
        // 44100 Hz the unit is 44100*2/100*10 = 8820 bytes, and a minimum of 10000 gives
        // 8820*(10000/8820+1) = 8820*2 = 17640. A negative error code from getMinBufferSize fails
        // this test and leaves 8820.
        if (mAudiobufferSize < minRecordBuffsize) {
            mAudiobufferSize = mAudiobufferSize * ((minRecordBuffsize / mAudiobufferSize) + 1);
        }
        // Any exception from the denoiser setup or the AudioRecord constructor makes the open
        // fail. An AudioRecord built without an exception can still be uninitialized, and the
        // reader thread polls for that.
        try {
            mDenoiser = new Denoiser();
            mDenoiser.init(mSampleRate, 16, MediaConfig.Audio.NOISE_MODE, 1);
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, channel_config, audioFormat, mAudiobufferSize);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Open Recorder devcie error ! [" + e.toString() + "]");
            return false;
        }
        return true;
    }

    public int getAudioSession() {
        // Returns -1 before a successful open and after release.
        return mAudioRecord != null ? mAudioRecord.getAudioSessionId() : -1;
    }

    /**
     * 启动录音设备
     */
    public void startRecording() {
        mIsRecording = true;
        // A second call while the thread exists only sets the flag again and starts no new thread.
        if (null == mRecordThread) {
            //录音线程启动
            mRecordThread = new Thread(mRecordRunable, "AudioRecorderThread");
            mRecordThread.start();
        }
    }

    /**
     * 停止录音设备
     */
    public void stopRecording() {
        // Clearing the flag ends the reader loop once its current blocking read returns. The join
        // waits for that, so the reader thread has finished before this method returns.
        if (mIsRecording) {
            mIsRecording = false;
            if (mRecordThread != null) {
                try {
                    mRecordThread.join();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mRecordThread = null;
            }
        }
    }

    /**
     * 释放录音设备
     */
    public void releaseRecoding() {
        // Stopping before release keeps the reader thread from reading from an AudioRecord that
        // has already been released.
        if (mIsRecording) {
            stopRecording();
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mDenoiser != null) {
            mDenoiser.release();
        }
        // Taking the lock waits for any frame still being delivered, then clears the listener so
        // no later frame reaches it.
        synchronized (mSyncObj) {
            mOnFrameAvailabelCallback = null;
        }
    }

    /**
     * 录音更新回调器
     */
    public interface OnAudioFrameAvailabel {
        void onAudioFrameAvailable(PacketData packetData);
    }

    public void setOnFrameAvailabelCallback(OnAudioFrameAvailabel l) {
        synchronized (mSyncObj) {
            mOnFrameAvailabelCallback = l;
        }
    }

    /**
     * 录音线程
     */
    private Runnable mRecordRunable = new Runnable() {
        // Counts the 100 ms waits for initialization.
        private int i = 0;
        // Allocated on the first read and reused for every read after it.
        private byte[] mAudioFrame = null;
        private int bufferReadResult = 0;

        @Override
        public void run() {
            // Urgent-audio priority lets the blocking reads keep pace with capture.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if (mAudioRecord == null) {
                return;
            }
            //等待AudioRecord初始化完成，最多重试5次
            while (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED && i < 5) {
                // This waits at most 5 * 100 ms = 500 ms for the recorder to initialize, then tries
                // to start anyway.
                try {
                    Thread.sleep(100);
                    i++;
                    Logger.e(LOG_TAG, "mAudioRecord.getState " + mAudioRecord.getState());
                } catch (InterruptedException e) {
                }
            }
            try {
                mAudioRecord.startRecording();

            } catch (Exception e) {
                Logger.e(LOG_TAG, "call MediaRecord.startRecording error ! [" + e.toString() + "]");
                return;
            }
            // Thread.interrupted() also clears the interrupt flag. The loop ends on an interrupt,
            // when stopRecording clears the flag, or on a failed read.
            while (!Thread.interrupted() && mIsRecording) {
                if (mAudioFrame == null) {
                    mAudioFrame = new byte[mAudiobufferSize];
                }
                //读取音频数据
                bufferReadResult = mAudioRecord.read(mAudioFrame, 0,
                        mAudiobufferSize);
                // AudioRecord.read returns the byte count or a negative error code. Zero or an
                // error ends the loop, and checkAudioCaptureStatus then reports false.
                if (bufferReadResult > 0) {
                    mIsHaveAudioData = true;
                } else {
                    mIsHaveAudioData = false;
                    Logger.e(LOG_TAG, "MediaRecorder.read() return errorcode=" + bufferReadResult);
                    break;
                }
                // Denoising and delivery happen under the lock. Frames read while no listener is
                // set are dropped without denoising, and setOnFrameAvailabelCallback blocks until
                // a delivery in progress ends.
                synchronized (mSyncObj) {
                    if (null != mOnFrameAvailabelCallback) {
                        byte[] denoised = mDenoiser.denoise(mAudioFrame);
                        // Copies the denoised bytes into a fresh packet and rewinds it so the
                        // listener reads from position zero. The timestamp is System.nanoTime() in
                        // microseconds, taken after denoising.
                        PacketData packetData = new PacketData(denoised.length);
                        packetData.getFrameBuffer().put(denoised);
                        packetData.getFrameBuffer().rewind();
                        packetData.setBuffInfo(denoised.length, 0, 0, System.nanoTime() / 1000, 0);
                        mOnFrameAvailabelCallback.onAudioFrameAvailable(packetData);
                    }
                }
            }
            // The microphone stops with the loop; releaseRecoding releases the recorder.
            mAudioRecord.stop();
            Logger.e(LOG_TAG, " mAudioRecord.stop()");
        }
    };

    public boolean checkAudioCaptureStatus() {
        // True only while the latest read returned data, and false until the first successful
        // read.
        return mIsHaveAudioData;
    }
}
