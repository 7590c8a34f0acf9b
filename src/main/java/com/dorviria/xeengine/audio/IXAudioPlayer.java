package com.dorviria.xeengine.audio;

/**
 * An app's audio player, handed to the engine through XEDirector.setUserAndioPlayer. Only native
 * code calls it.
 */
public interface IXAudioPlayer {
}
