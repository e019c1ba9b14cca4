/*
 * Loads a sound into memory and writes a trimmed copy of it. decode selects the first audio track,
 * configures a decoder from its format, and lets pump stream the extractor's samples through it
 * into a byte array. write wraps the chosen byte range of that array and lets pump feed it through
 * an AAC encoder into a MediaMuxer. pump is the loop both share: it drives one codec from start to
 * release. When decoding, it also corrects rate and channels from the decoder's actual output
 * format, which seconds and write rely on.
 */
package com.calretec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file's first audio track decoded to 16-bit PCM, of which a part can be written as AAC in an
 * .m4a file. Parts are chosen by sample index (seconds times the rate), not by extractor times.
 */
class SoundFile {

    /**
     * Each dequeue waits up to 10 ms for a buffer; when nothing is ready, the loop just tries
     * again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Interleaved 16-bit samples, so one frame takes 2 * channels bytes.
     */
    byte[] pcm;
    int rate;
    int channels;

    static SoundFile decode(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track whose MIME type starts with audio/ is used; any later tracks
            // are skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    SoundFile sound = new SoundFile();
                    sound.rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    sound.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                    // No surface, no crypto, and flag 0, which means decoding.
                    decoder.configure(format, null, null, 0);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    sound.pump(decoder, extractor, null, out, null);
                    sound.pcm = out.toByteArray();
                    return sound;
                }
            }
            // Reached only when no track's MIME type starts with audio/.
            throw new IOException("No audio track in " + path);
        } finally {
            // Runs on every path, including when pump or the codec throws.
            extractor.release();
        }
    }

    double seconds() {
        // Bytes divided by bytes per frame, then by frames per second. For example, 32000 bytes of
        // mono at 8000 Hz gives 32000 / 2 / 8000 = 2.0 s.
        return (double) pcm.length / (2 * channels) / rate;
    }

    /**
     * Writes the samples from start to end (in seconds) to file as AAC in an MPEG-4 container.
     */
    void write(File file, double start, double end) throws IOException {
        int frame = 2 * channels;
        // The cast truncates to a whole frame before multiplying by the frame size, so the offset
        // is frame-aligned: 0.5 s at 8000 Hz mono gives 4000 * 2 = 8000.
        int from = (int) (start * rate) * frame;
        // An End of 1.25 s gives 10000 * 2 = 20000, so the part is bytes 8000 up to, but not
        // including, 20000.
        int to = (int) (end * rate) * frame;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        // AAC Low Complexity at 64 kbit/s; the muxer later takes the track format from the
        // encoder's own output format.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // slice makes the chosen range start at position 0, so pump's timestamps count from the
        // start of the part.
        pump(encoder, null, ByteBuffer.wrap(pcm, from, to - from).slice(), null, muxer);
        // muxer.start runs inside pump when the encoder announces its format, and stop is valid
        // only after that.
        muxer.stop();
        muxer.release();
    }

    /**
     * Runs codec to its end: its input comes from extractor (decoding) or from input (encoding
     * PCM), its output goes to out (decoding) or to muxer.
     */
    private void pump(MediaCodec codec, MediaExtractor extractor, ByteBuffer input,
                      ByteArrayOutputStream out, MediaMuxer muxer) {
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int track = -1;
        while (true) {
            // Once end of stream has been queued, no more input is requested, but output keeps
            // being drained until the end flag comes back.
            int index = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                long time;
                int size;
                if (extractor != null) {
                    // When decoding, times come from the extractor, and readSampleData returns -1
                    // once the track is exhausted, which ends the input below.
                    time = extractor.getSampleTime();
                    size = extractor.readSampleData(buffer, 0);
                    extractor.advance();
                } else {
                    // Presentation time, in microseconds, of this chunk's first frame. Position
                    // 8000 in a mono part is frame 4000, and 4000 * 1000000 / 8000 = 500000 us.
                    time = input.position() / (2L * channels) * 1000000 / rate;
                    ByteBuffer part = input.slice();
                    // Copies as much of the remaining PCM as the input buffer can hold. When
                    // nothing remains, size is 0, which ends the input.
                    part.limit(Math.min(buffer.remaining(), part.remaining()));
                    size = part.remaining();
                    buffer.put(part);
                    input.position(input.position() + size);
                }
                // A size of 0 or -1 ends the stream either way; -1 is clamped to 0 for
                // queueInputBuffer.
                inputDone = size <= 0;
                codec.queueInputBuffer(index, 0, Math.max(size, 0), time,
                        inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The output format arrives before the first data buffer. When encoding, the muxer's
            // track can only be added and the muxer started at this point.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (muxer != null) {
                    track = muxer.addTrack(format);
                    muxer.start();
                } else {
                    // What the decoder puts out can differ from the track's format (HE-AAC, say).
                    rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            } else if (index >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Codec-config buffers are skipped, because the format passed to addTrack already
                // carries that data. Empty buffers carry only flags.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (muxer != null) {
                        muxer.writeSampleData(track, buffer, info);
                    } else {
                        byte[] chunk = new byte[info.size];
                        // Copies info.size bytes starting at info.offset of the output buffer.
                        buffer.position(info.offset);
                        buffer.get(chunk);
                        out.write(chunk, 0, chunk.length);
                    }
                }
                // Every output buffer is returned to the codec, whether it was written or not, so
                // the codec does not run out of buffers.
                codec.releaseOutputBuffer(index, false);
                // The loop ends only when end of stream comes out of the codec, after all queued
                // input has passed through.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        codec.stop();
        codec.release();
    }
}
