/*
 * Replacement for the app's JNI wrapper of the native LAME library, which can't be had: it hands
 * the encoding on to jump3r (de.sciss:jump3r), a pure-Java port of LAME.
 */
package com.ixvevex.nativelibs;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/** An MP3 encoder for 16-bit PCM. */
public class LameEncoder {

    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;
    private final int channels;

    private LameEncoder(Builder builder) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        new GetAudio().setModules(parse, mpg);
        parse.setModules(ver, id3, presets);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        channels = builder.channels;
        flags = lame.lame_init();
        flags.num_channels = builder.channels;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        flags.mode = builder.channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.brate = builder.bitrate;
        flags.quality = builder.quality;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = true;
        if (builder.album != null) {
            id3.id3tag_set_album(flags, builder.album);
        }
        if (builder.title != null) {
            id3.id3tag_set_title(flags, builder.title);
        }
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samples per channel. With one channel only left is read; with two, left and right
     * are the two channels.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int[] l = new int[samples];
        int[] r = new int[samples];
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            r[i] = (channels == 1 ? left[i] : right[i]) << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samples, mp3buf, 0, mp3buf.length);
    }

    /** Encodes samples frames of interleaved left and right samples. */
    public int encodeBufferInterleaved(short[] pcm, int samples, byte[] mp3buf) {
        short[] left = new short[samples];
        short[] right = new short[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = pcm[2 * i];
            right[i] = pcm[2 * i + 1];
        }
        return encode(left, right, samples, mp3buf);
    }

    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }

    public static class Builder {
        private final int inSampleRate;
        private final int channels;
        private final int outSampleRate;
        private final int bitrate;
        private int quality = 5;
        private String album;
        private String title;

        public Builder(int inSampleRate, int channels, int outSampleRate, int bitrate) {
            this.inSampleRate = inSampleRate;
            this.channels = channels;
            this.outSampleRate = outSampleRate;
            this.bitrate = bitrate;
        }

        public Builder quality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder id3tagAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder id3tagTitle(String title) {
            this.title = title;
            return this;
        }

        public LameEncoder create() {
            return new LameEncoder(this);
        }
    }
}
