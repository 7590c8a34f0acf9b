package com.dorviria.renderrecorder.xerecorder.record.recorder;

import android.hardware.Camera;

/**
 *  录制相关接口类
 */
public class MRecorderActions {
    /**
     * Takes the same PacketData type as MAudioRecorderWrapper.OnAudioFrameAvailabel, one packet
     * per call.
     */
    public interface AudioDataCallback {
        /**
         * callback audio frame
         * @param packetData
         */
        void onAudioFrameReady(PacketData packetData);
    }

    public interface OnFirstFrameRenderedListener {
        /**
         * callback when the first frame is rendered
         */
        void onFirstFrameRendered();
    }
    /**
     * @hide
     * Listen status of encoding size was reset
     */
    public interface OnEncodeSizeChangeListener{
        /**
         * @hide
         * Listen status of encoding size was reset
         * @param width encoding width
         * @param height encoding height
         */
        void onEncodeSizeSet(int width, int height);
    }

    public interface OnCameraSetListener {
        /**
         * callback when the camera is set
         * 回调 ：相机已设置
         * @param camera
         */
        void OnCameraSet(Camera camera);
    }

    public interface OnFeatureDetectedListener {
        /**
         * @hide
         * Listen to detected feature data
         */
        void onFeatureDetected(byte[] luminanceData);

        /**
         * @hide
         * Listen a detected face if stable
         * @param faceDetectedState state of face detected
         */
        void onFaceDetectedStatus(int faceDetectedState);
    }

    public interface OnBarenessCheckListener {
        /**
         * @hide
         * callback when bareness check is done
         */
        void onBarenessChecked();
    }

    public interface OnFacedetectedListener {
        /**
         * notify a detected face
         * 当脸识别成功后
         */
        void onFaceDetected(boolean isFaceCaptured);
    }

    /**
     * Values may differ from the requested size because they follow the video source state.
     */
    public interface OnVideoPreviewSizeSetListener {
        /**
         * @hide
         * Listen to get preview size
         * @param previewWidth preview width adjusted by video source state
         * @param previewHeight preview height adjusted by video source state
         */
        void onPreviewSizeSet(int previewWidth, int previewHeight);
    }

    public interface OnParameterChangedListener {
        /**
         * Carries no arguments, so the listener must read the new values itself.
         */
        void onParameterChanged();
    }

    public interface OnRecordStartListener {
        /**
         * notify a recording start
         * 当双录录制开始后
         */
        void onRecordStarted(boolean isSuccess);
    }

    /**
     * Stop and release come as two separate calls; release also covers the video source.
     */
    public interface OnRecordStoppedListener {
        /**
         * notify a recording stopped
         * 当双录录制停止后
         */
        void onRecordStopped();

        /**
         * notify a recording with video source released
         * 当双录录制释放后
         */
        void onRecordReleased();
    }

    public interface OnCameraResChangedListener {
        /**
         * @hide
         * Listen to change camera resolution
         */
        void onSwitchingResolutionCompleted();
    }

    /**
     * The fps is passed both as display text and as a number.
     */
    public interface OnFpsChangeListener {
        /**
         * @hide
         * Callback of encoding fps changed
         */

        void onFpsInfoChanged(String fpsInfo,int fps);
    }

    /**
     * Reports progress as a float and adds error reporting to the callbacks of
     * OnProcessProgressListener.
     */
    public interface DataProcessListener {
        /**
         * When error occurs
         */
        void onProcessError(int errorType, Exception e);

        /**
         * while processing update progress
         */
        void onProcessProgress(float progress);

        /**
         * callback after data process finished
         */
        void onProcessFinished();
    }

    //回调拍照
    public interface OnTakePhotoListener {
        void onTakePhotoComplete(int code, Exception e);
    }

    /**
     * Progress is an int here, unlike the float progress of the processing listeners.
     */
    public interface OnRecordFinishedListener {
        /**
         * progress of media finishing
         */
        void onFinishingProgress(int progress);
        /**
         * when media finish cut and merge
         */
        void onRecordFinished();

        /**
         * when media has a merge error
         */
        void onFinishError(String errorMsg);
    }

    public interface OnProcessProgressListener {
        /**
         * while processing update progress
         */
        void onProcessProgress(float progress);

        /**
         * callback after data process finished
         */
        void onProcessFinished();
    }

    /**
     * The error reports a main code, a sub code and a message, with no exception.
     */
    public interface OnProcessErrorListener {
        /**
         * callback when error occurs
         */
        void onErrorCallback(int errorCode, int subCode, String errMsg);
    }

    /**
     * The pts is in milliseconds; progress and pts are two separate callbacks.
     */
    public interface OnPlayingStatusListener {
        /**
         * callback when current playing progress
         */
        void onPlayingProgress(float progress);
        /**
         * callback when current playing pts
         */
        void onPlayingPtsMs(long ptsMs);
        /**
         * callback when playing finished
         */
        void onPlayingFinished();

        /**
         * callback when playing paused
         */
        void onPlayingPaused();
    }
}
