/*
 * Stand-in for the device's audio policy service, which Robolectric lacks: an AudioRecord built for
 * playback capture (with an AudioPlaybackCaptureConfiguration) is built as a plain capture stream
 * of the same format and buffer size, whose reads Robolectric's ShadowAudioRecord serves from its
 * source, the played audio (SystemAudio).
 */
package standin;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecord.Builder.class)
public class ShadowPlaybackCapture {
  @RealObject private AudioRecord.Builder builder;

  @Implementation
  protected AudioRecord buildAudioPlaybackCaptureRecord() {
    AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
    int bufferSize = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
    return new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bufferSize).build();
  }
}
