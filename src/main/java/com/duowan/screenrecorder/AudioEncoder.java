/*
 * Records 16 kHz stereo 16-bit PCM from the first audio source that starts, halves each sample,
 * and encodes it to AAC-LC with MediaCodec. Each encoded frame is written to a file behind a
 * 7-byte ADTS header. startRecording opens the output stream, sets up the encoder and picks an
 * AudioRecord, then runs a read-encode loop on the Engine executor until requestStop sets the
 * volatile flag. The loop then calls release, which tears down the recorder, the encoder and both
 * streams. writeEncodedFrames uses the buffer arrays that setUpEncoder caches after the encoder
 * starts.
 */
package com.duowan.screenrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.selbezo.base.Engine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {

	/**
	 * Must agree with freqIdx 8 (16 kHz) in writeAdtsHeader and with the rate passed to the
	 * MediaFormat, or players will decode at the wrong speed.
	 */
	private final int sampleRate = 16000; // 44100 for music
	private final int channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 2 channel
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 16bits
	private final int bitRate = 16000 * 2 ;

	/**
	 * Tried in this order; the first source whose AudioRecord reaches STATE_INITIALIZED is used
	 * and the rest are skipped.
	 */
	private static final int[] audioSources =
		new int[]{
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.CAMCORDER,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.VOICE_RECOGNITION,
	};

	private AudioRecord audioRecord;
	private MediaCodec encoder;
	private String mimeType = "audio/mp4a-latm";
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private BufferInfo bufferInfo;
	/**
	 * Volatile because requestStop writes it on the caller's thread while the executor loop reads
	 * it.
	 */
	private volatile boolean stopRequested = false;
	private FileOutputStream fileStream;
	private BufferedOutputStream bufferedOutput;

	/**
	 * Queues one PCM chunk, waiting as long as needed for a free input buffer, then drains
	 * whatever output is ready. A null rawData skips the input step and only drains. The chunk
	 * must fit the input buffer, whose size is bounded by KEY_MAX_INPUT_SIZE.
	 */
	private void writeEncodedFrames(byte[] rawData) {

		MediaCodec codec = encoder;

		if (rawData != null) {
			int inputBufferIndex  = codec.dequeueInputBuffer(-1);	// block indefinitely
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuf = inputBuffers[inputBufferIndex];
				inputBuf.clear();
				inputBuf.limit(rawData.length);
				inputBuf.put(rawData);
				// Every chunk is queued with presentation time 0 and no flags, so no end-of-stream
				// buffer is ever sent.
				codec.queueInputBuffer(inputBufferIndex, 0, rawData.length, 0, 0);
			}
		}

		BufferInfo info = bufferInfo;
		// Drains every ready output buffer. A buffer change refreshes the cached array; any other
		// negative index, including a format change, ends the drain until the next input.
		for(;;) {
			// The timeout is in microseconds, so 10000 is 10 ms; INFO_TRY_AGAIN_LATER falls to the
			// break below.
			int outputBufferIndex = codec.dequeueOutputBuffer(info, 10000); // 10ms
			// The codec-config buffer is dropped because each ADTS header already carries the
			// profile, rate and channel settings.
			if (outputBufferIndex >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				codec.releaseOutputBuffer(outputBufferIndex, false);
			} else if (outputBufferIndex >= 0) {
				int outBitsSize   = info.size;
				// The ADTS frame length counts the header too, e.g. a 300-byte AAC payload gives a
				// 307-byte packet.
				int outPacketSize = outBitsSize + 7;
				ByteBuffer outBuf = outputBuffers[outputBufferIndex];
				outBuf.position(info.offset);
				outBuf.limit(info.offset + outBitsSize);

				byte[] adtsHeaderData = new byte[outPacketSize];
				writeAdtsHeader(adtsHeaderData, outPacketSize);
				outBuf.get(adtsHeaderData, 7, outBitsSize);
				outBuf.position(info.offset);

				try {
					bufferedOutput.write(adtsHeaderData, 0, adtsHeaderData.length);
				} catch (IOException e) {
					// A failed write is only printed; the output buffer is still released and
					// draining goes on.
					e.printStackTrace();
				}

				codec.releaseOutputBuffer(outputBufferIndex, false);
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = codec.getOutputBuffers();
			} else {
				break;
			}
		}
	}

	/**
	 * Fills the first 7 bytes with an ADTS header without CRC (0xF9 sets MPEG-2 and
	 * protection-absent); the 13-bit frame length is split over bytes 3 to 5. For packetLen 307:
	 * byte 2 = 64+32+0 = 96, byte 3 = 128+0 = 128, byte 4 = 307>>3 = 38, byte 5 = (3<<5)+0x1F =
	 * 127. The 0x1F and 0xFC bits set buffer fullness to all ones and mark one raw data block.
	 */
	private void writeAdtsHeader(byte[] adtsHeader, int packetLen)
	{
		int profile = 2;		// AAC LC (Low Complexity)
		int freqIdx = 8;		// 16KHz
		int chanCfg = 2;		// CPE
		adtsHeader[0] = (byte) 0xFF;
		adtsHeader[1] = (byte) 0xF9;
		// The ADTS profile field holds the object type minus one, so LC (2) is written as 1.
		adtsHeader[2] = (byte) (((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
		adtsHeader[3] = (byte) (((chanCfg&3)<<6) + (packetLen>>11));
		adtsHeader[4] = (byte) ((packetLen&0x7FF) >> 3);
		adtsHeader[5] = (byte) (((packetLen&7)<<5) + 0x1F);
		adtsHeader[6] = (byte) 0xFC;
	}

	/**
	 * Configures a two-channel AAC-LC encoder at sampleRate with a fixed 96000 bit/s rate. If
	 * createEncoderByType throws IOException, encoder stays null and the method returns before
	 * start, which startRecording checks. The buffer arrays are fetched only after start(),
	 * because the codec hands them out only once it is running.
	 */
	private void setUpEncoder() {

		try{
			MediaFormat mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, 2);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// 1 MiB input limit; one read of up to 32000 shorts becomes at most 64000 bytes, well
			// under it.
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 << 20);
			encoder = MediaCodec.createEncoderByType(mimeType);
			encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}catch (IOException e1) {
			e1.printStackTrace();
		}
		if(encoder == null) {
			Log.e("SoundRecorderFilter", "create mediaEncoder failed");
			return;
		}
		encoder.start();

		inputBuffers = encoder.getInputBuffers();
		outputBuffers = encoder.getOutputBuffers();
		bufferInfo = new BufferInfo();
	}

	/**
	 * Creates only the last directory level (mkdir, not mkdirs) and deletes any earlier file, so
	 * each recording starts from an empty file. Returns the absolute path.
	 */
	public String prepareOutputFile() {
		File dir = new File(AudioTempPaths.outputDir);
		if (!dir.exists())
			dir.mkdir();

		File outputFile = new File(AudioTempPaths.outputFile);
		if (outputFile.exists()) {
			outputFile.delete();
		}
		return outputFile.getAbsolutePath();
	}

	void attenuate(short[] rawBytes, int len) {
		// halve every sample
		final int attenuation = 1;
		// An arithmetic shift rounds toward negative infinity, e.g. 5 becomes 2 and -3 becomes -2.
		for (int i = 0; i < len; i++) {
			rawBytes[i] = (short) (rawBytes[i] >> attenuation);
		}
	}

	public void startRecording() {
		// The output stream is opened before the encoder so that every later failure can go
		// through release, which closes what was opened.
		try {
			fileStream = new FileOutputStream(new File(prepareOutputFile()));
			// 2,048,000-byte buffer, so most frame writes only copy into memory.
			bufferedOutput = new BufferedOutputStream(fileStream, 1000 * 2 * 1024);	// 2M buffered IO
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		setUpEncoder();
		if (encoder == null) {
			release();
			return;
		}
		// 32000 shorts is one second of interleaved stereo at 16 kHz; each read returns at most
		// that many.
		final short[] rawBytes = new short[sampleRate * 2 ];	// CHANNEL_IN_STEREO
		final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        for (int audioSource : audioSources) {
            try {
                // Twice the minimum buffer gives the loop slack while it is busy encoding.
                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize * 2);
                // The constructor can return an uninitialized recorder instead of throwing, so the
                // state is checked as well as exceptions.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                    audioRecord = null;
            } catch (Exception e) {
                audioRecord = null;
            }
            if (audioRecord != null)
                break;
        }

		if(audioRecord != null) {
			audioRecord.startRecording();
		} else {
			release();
			return;
		}


		// startRecording returns at once; capture, encoding and the final release all happen on
		// this executor thread.
		Engine.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				while(!stopRequested) {
					// Returns the number of shorts read, or a negative error code, which the
					// readSize check skips so the loop keeps polling.
					int readSize = audioRecord.read(rawBytes, 0, rawBytes.length);
					if (readSize > 0) {
						attenuate(rawBytes, readSize);

						// Little-endian layout, low byte first, e.g. sample 0x1234 becomes 0x34,
						// 0x12.
						final byte[] buffer = new byte[readSize * 2];	// 2 bytes for each short sample
						for (int i = 0; i < readSize; i++) {
							buffer[i * 2 + 0] = (byte) (rawBytes[i] >> 0);
							buffer[i * 2 + 1] = (byte) (rawBytes[i] >> 8);
						}

						writeEncodedFrames(buffer);
					}
				}

                release();
			}
		});
	}

	/**
	 * Only sets the flag; release runs later on the loop thread once the current read and encode
	 * finish.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Each field is nulled once released, so a second call finds nothing to do. The order is
	 * recorder, then encoder, then flushing and closing the buffered stream so buffered frames
	 * reach the file, then the file stream.
	 */
	public void release() {
		Log.d("SoundRecorderFilter", "release");
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		if (encoder != null) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		try{
			if(bufferedOutput != null){
				bufferedOutput.flush();
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try{
				if(bufferedOutput != null) {
					bufferedOutput.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}finally{
				bufferedOutput = null;
			}
		}

		try {
			if(fileStream != null) {
				// Closing the buffered stream already closed this one; closing it again has no
				// effect.
				fileStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			fileStream = null;
		}
	}
}
