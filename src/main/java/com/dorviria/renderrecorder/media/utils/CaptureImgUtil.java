/*
 * Reads the pixels of the GL framebuffer that is current on the calling thread into a bitmap and
 * writes them as a PNG file. The image is flipped vertically first, since glReadPixels returns
 * rows bottom-up. shotScreen1 reads and saves on the calling thread. shotScreenAsync reads there
 * and saves on a new thread. debugCapture only times the read and copy.
 */
package com.dorviria.renderrecorder.media.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.dorviria.test.Logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CaptureImgUtil {

	/**
	 * Receives the saved file's path from shotScreenAsync, or null when saving failed.
	 */
	public interface OnCapturedListenener {
		void onCaptured(String path);
	}

	/**
	 * Writes a vertically mirrored copy of the first w by h pixels of bmp to fileName. It returns
	 * false when an IOException occurs, such as when the file cannot be opened for writing.
	 */
	private static boolean save(Bitmap bmp, String fileName, int w, int h) {
		BufferedOutputStream bos = null;
		Matrix matrix = new Matrix();
		matrix.postScale(1.0f, -1.0f); // 镜像垂直翻转
		matrix.postRotate(0.0f);
		try {
			bos = new BufferedOutputStream(new FileOutputStream(fileName));
			// The matrix makes a new flipped bitmap, so the top row of the file is the last row
			// glReadPixels returned.
			bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			// Only the flipped copy created above is recycled here.
			bmp.recycle();
			return true;
		} catch (IOException e) {
			Logger.printStakeTrace(e);
			return false;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Logger.printStakeTrace(e);
				}
			}
		}
	}

	public static Bitmap readBitmapFromCurrentGL(int w, int h) {
		// Four bytes per pixel, one each for R, G, B and A. For example, 720 by 1280 needs
		// 3,686,400 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		buf.position(0);
		// Reads from the lower-left corner of the current framebuffer, so the calling thread must
		// hold a current GL context.
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		return bmp;
	}

	/**
	 * 开始截屏
	 */
	public static void shotScreen1(String fileName, int w, int h) {
		Bitmap bmp = readBitmapFromCurrentGL(w, h);
		save(bmp, fileName, w, h);
	}

	/**
	 * The bitmap is captured before the thread starts, so the frame saved is the one current at
	 * the call.
	 */
	public static void shotScreenAsync(final String fileName, final int w, final int h,
			final OnCapturedListenener listenener) {
		// The pixels are read on the calling thread, which must own the current GL context; only
		// encoding and writing move to the new thread. The listener runs on that thread, with a
		// null path if the write failed.
		final Bitmap bmp = readBitmapFromCurrentGL(w, h);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean saved = save(bmp, fileName, w, h);
				if (listenener != null) {
					listenener.onCaptured(saved ? fileName : null);
				}
			}
		}).start();
	}

	/**
	 * 调试性能用，渲染完成后调用这个函数测试读取的时间。
	 * @param w
	 * @param h
     */
	public static void debugCapture(int w, int h) {
		//创建缓存区域
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		buf.position(0);
		//开始读取
		long time = System.currentTimeMillis();
		// Only the read and the copy into the bitmap are timed; the buffer allocation happens
		// before the clock starts.
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		// Logs the elapsed time in milliseconds; the bitmap is not kept or saved.
		Logger.d("shotScreen time--" + (System.currentTimeMillis() - time));
	}
}
