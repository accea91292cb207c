package com.ixvevex.audioconverter;

import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audio.model.ConversionState;
import com.ixvevex.audio.model.RecordingFormat;
import com.ixvevex.audio.model.SampleRate;

/** One job of the converter: the range of the source to write, in which format, to which file. */
public class CuttingData {
    /** The source file and the length of the range taken from it. */
    public static class Source {
        private final String path;
        private final long duration;

        Source(String path, long duration) {
            this.path = path;
            this.duration = duration;
        }

        public String getPath() {
            return path;
        }

        public long getDuration() {
            return duration;
        }
    }

    private final Source source;
    private String destinationPath;
    private final DurationData durationData;
    private final BitRate bitRate;
    private final SampleRate sampleRate;
    private ConversionState cutState;
    private final RecordingFormat format;

    public CuttingData(String sourcePath, String destinationPath, DurationData durationData, BitRate bitRate, SampleRate sampleRate, ConversionState cutState, RecordingFormat format) {
        this.source = new Source(sourcePath, durationData.getLengthMillis());
        this.destinationPath = destinationPath;
        this.durationData = durationData;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.cutState = cutState;
        this.format = format;
    }

    public Source getSource() {
        return source;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public DurationData getDurationData() {
        return durationData;
    }

    public BitRate getBitRate() {
        return bitRate;
    }

    public SampleRate getSampleRate() {
        return sampleRate;
    }

    public ConversionState getCutState() {
        return cutState;
    }

    public void setCutState(ConversionState cutState) {
        this.cutState = cutState;
    }

    public RecordingFormat getFormat() {
        return format;
    }
}
